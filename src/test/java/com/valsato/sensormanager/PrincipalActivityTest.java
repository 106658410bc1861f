/*
 * Checks PrincipalActivity, started with the package's launch intent, in two states. With no user
 * id set, it must start MainActivity for a result and finish when that result is RESULT_CANCELED.
 * With user 1 set, it must list only user 1's devices from DBManager, open DatosActivity or
 * DatosFitBitActivity by the row's type, and start SeleccionTipoDispositivoActivity from the add
 * button. Devices are written straight into the database, before launch or after it.
 */
package com.valsato.sensormanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.TipoMedicion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    /**
     * The launcher intent starts the activity as the home screen would. setup runs it through
     * create, start and resume, so its list is already built when this returns.
     */
    static ActivityController<PrincipalActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valsato.sensormanager");
        return Robolectric.buildActivity(PrincipalActivity.class, launcher).setup();
    }

    static void addDevice(int user, String nombre, TipoMedicion tipo, String mac) {
        // The type is stored as the integer TipoMedicion.ToInteger gives; the third and fourth
        // constructor arguments are left empty and null.
        new DBManager(RuntimeEnvironment.getApplication())
                .addDevice(new Dispositivo(nombre, mac, "", null, user, TipoMedicion.ToInteger(tipo)));
    }

    /** Job 1: with nobody signed in, the launcher sends the user to sign in; leaving it leaves the app. */
    @Test
    public void startSendsNobodyToSignIn() {
        ActivityController<PrincipalActivity> controller = launch();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), signIn.intent.getComponent().getClassName());

        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }

    /** Job 3: the signed-in user's devices, each opening its data screen, and "add a device". */
    @Test
    public void mainScreenListsAndOpensDevices() {
        ((Globals) RuntimeEnvironment.getApplication()).setUserId(1);
        addDevice(1, "Báscula baño", TipoMedicion.peso, "00:11:22:33:44:55");
        addDevice(1, "Fitbit", TipoMedicion.fitbit, "");
        // User 2's device is stored too and must not appear in user 1's list.
        addDevice(2, "Otro usuario", TipoMedicion.tension, "66:77:88:99:AA:BB");

        ActivityController<PrincipalActivity> controller = launch();
        PrincipalActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ListView list = activity.findViewById(R.id.lstDispositivos);
        assertEquals(Arrays.asList("Báscula baño", "Fitbit"), AppTestSupport.rows(list));

        // performItemClick takes view, position and id. Position 0 is the scale, whose type peso
        // opens DatosActivity; position 1, of type fitbit, opens DatosFitBitActivity.
        // getNextStartedActivity removes the intent it returns, so each check sees only the latest
        // click's.
        list.performItemClick(null, 0, 0);
        Intent datos = shadow.getNextStartedActivity();
        assertEquals(DatosActivity.class.getName(), datos.getComponent().getClassName());
        assertEquals("Báscula baño", datos.getStringExtra("nombre"));
        assertEquals(TipoMedicion.peso, datos.getSerializableExtra("tipoMedicion"));

        list.performItemClick(null, 1, 1);
        Intent fitbit = shadow.getNextStartedActivity();
        assertEquals(DatosFitBitActivity.class.getName(), fitbit.getComponent().getClassName());
        assertEquals(TipoMedicion.fitbit, fitbit.getSerializableExtra("tipoMedicion"));

        activity.findViewById(R.id.btnAnadirDispositivo).performClick();
        assertEquals(SeleccionTipoDispositivoActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        addDevice(1, "Tensiómetro", TipoMedicion.tension, "66:77:88:99:AA:CC");
        // The device added after launch must appear once the activity is paused and resumed, so
        // the list is expected to be reloaded from the database during that cycle.
        controller.pause().resume();
        assertEquals(Arrays.asList("Báscula baño", "Fitbit", "Tensiómetro"), AppTestSupport.rows(list));
    }
}
