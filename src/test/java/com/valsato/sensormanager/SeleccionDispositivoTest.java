/*
 * Checks the two screens for adding a device. SeleccionTipoDispositivoActivity passes a
 * TipoMedicion on from its buttons or sends Fitbit to authorisation. SeleccionDispositivoActivity
 * lists the adapter's bonded Bluetooth devices and stores the one chosen. Both screens run with
 * the user id set on Globals in setUp, and are checked against the rows DBManager then holds for
 * user 1. Robolectric's shadows supply the clicks, the started intents, the toasts and the bonded
 * set.
 */
package com.valsato.sensormanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.TipoMedicion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** Jobs 4 and 5: choosing the kind of device, then the paired Bluetooth device. */
@RunWith(RobolectricTestRunner.class)
public class SeleccionDispositivoTest {
    private DBManager db;

    @Before
    public void setUp() {
        ((Globals) RuntimeEnvironment.getApplication()).setUserId(1);
        // User 1 is set before any screen is built, and every device row stored or checked below
        // belongs to user 1.
        db = new DBManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes and removes the next started intent. If nothing was started, this fails with a
     * NullPointerException rather than an assertion.
     */
    private static String started(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void kindOfDeviceLeadsToItsScreen() {
        SeleccionTipoDispositivoActivity activity =
                Robolectric.buildActivity(SeleccionTipoDispositivoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // These are parallel arrays: button i must start SeleccionDispositivoActivity with the
        // extra "tipo" equal to tipos[i], so pulseBtn, for example, carries tension.
        int[] buttons = { R.id.weightScaleBtn, R.id.pulseBtn, R.id.pastiBtn };
        TipoMedicion[] tipos = { TipoMedicion.peso, TipoMedicion.tension, TipoMedicion.pastillero };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(SeleccionDispositivoActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(tipos[i], intent.getSerializableExtra("tipo"));
        }

        activity.findViewById(R.id.fitbitBtn).performClick();
        assertEquals(AutorizarFitBitActivity.class.getName(), started(shadow));

        // Once user 1 has a device of type fitbit, the same button must show the exists message
        // instead of starting authorisation again.
        db.addDevice(new Dispositivo("Fitbit", "", "", null, 1, TipoMedicion.ToInteger(TipoMedicion.fitbit)));
        activity.findViewById(R.id.fitbitBtn).performClick();
        assertEquals(activity.getString(R.string.exists), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.volverTipoDis).performClick();
        assertEquals(PrincipalActivity.class.getName(), started(shadow));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairedDeviceIsRegisteredOnce() {
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scale).setName("Báscula BT");
        BluetoothDevice meter = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(meter).setName("Tensiómetro BT");
        // LinkedHashSet keeps insertion order, which fixes the row order asserted below. Both
        // devices are listed although the screen was opened for tension, so the list is expected
        // not to be filtered by kind.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(scale, meter)));

        Intent tipo = new Intent(RuntimeEnvironment.getApplication(), SeleccionDispositivoActivity.class)
                .putExtra("tipo", TipoMedicion.tension);
        SeleccionDispositivoActivity activity =
                Robolectric.buildActivity(SeleccionDispositivoActivity.class, tipo).setup().get();
        ListView list = activity.findViewById(R.id.devices);
        assertEquals(Arrays.asList("Báscula BT", "Tensiómetro BT"), AppTestSupport.rows(list));

        // Position 1 is the meter. Choosing it must store one row for user 1 with the meter's MAC
        // and the tension type from the intent, then return to PrincipalActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        list.performItemClick(null, 1, 1);
        Intent principal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), principal.getComponent().getClassName());
        assertTrue((principal.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        List<Dispositivo> stored = db.findDispositivosByUsuario(1);
        assertEquals(1, stored.size());
        assertEquals("66:77:88:99:AA:BB", stored.get(0).MAC);
        assertEquals(TipoMedicion.ToInteger(TipoMedicion.tension), stored.get(0).tipo);

        // A second screen built from the same intent picks the same device. The exists toast and
        // an unchanged count of one show that a MAC already stored is not stored twice.
        SeleccionDispositivoActivity again =
                Robolectric.buildActivity(SeleccionDispositivoActivity.class, tipo).setup().get();
        ((ListView) again.findViewById(R.id.devices)).performItemClick(null, 1, 1);
        assertEquals(again.getString(R.string.exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.findDispositivosByUsuario(1).size());
    }
}
