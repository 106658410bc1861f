/*
 * Robolectric tests of DatosActivity for weight (peso) and blood pressure (tension). Rows are put
 * into DBManager for user 1, the screen is opened with a device name and a TipoMedicion, and the
 * list rows, toasts and stored rows are then checked. Answers go through the dialog's own EditText
 * and yes button, and row actions through a long press and the context menu, so the tests take the
 * same paths a user does. The upload tests start the StandIn server and check both the row labels
 * and the lines the server logged.
 */
package com.valsato.sensormanager;

import static com.valsato.sensormanager.AppTestSupport.awaitToast;
import static com.valsato.sensormanager.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Medicion;
import com.valsato.sensormanager.model.TipoMedicion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** Jobs 7 and 8: the weight and blood-pressure data screen and its upload. */
@RunWith(RobolectricTestRunner.class)
public class DatosActivityTest {
    private Globals globals;
    private DBManager db;

    @Before
    public void setUp() {
        globals = (Globals) RuntimeEnvironment.getApplication();
        // Rows added through db belong to user 1, the id the screen reads from Globals. A fresh
        // random cloud patient id is set for each test.
        globals.setUserId(1);
        globals.setCloudPatientId(UUID.randomUUID());
        db = new DBManager(globals);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the server, since stopStandIn
        // does nothing when none is running.
        AppTestSupport.stopStandIn();
    }

    private ActivityController<DatosActivity> start(TipoMedicion tipo) {
        // The extras match what PrincipalActivity passes when a device row is tapped.
        Intent intent = new Intent(globals, DatosActivity.class).putExtra("nombre", "Báscula baño")
                .putExtra("tipoMedicion", tipo);
        return Robolectric.buildActivity(DatosActivity.class, intent).setup();
    }

    private DatosActivity open(TipoMedicion tipo) {
        return start(tipo).get();
    }

    private static ListView list(DatosActivity activity) {
        return activity.findViewById(R.id.LstDatos);
    }

    /**
     * Types into txtDato of the latest dialog and presses yes, so value goes through the screen's
     * own parsing.
     */
    private static void answer(String value) {
        ((EditText) AppTestSupport.latestDialog().findViewById(R.id.txtDato)).setText(value);
        AppTestSupport.confirm();
    }

    @Test
    public void weightIsAddedModifiedDeletedAndReloaded() {
        DatosActivity activity = open(TipoMedicion.peso);
        activity.findViewById(R.id.btnAdd).performClick();
        answer("72.5");
        assertEquals(activity.getString(R.string.datoAnadido), ShadowToast.getTextOfLatestToast());
        List<String> rows = rows(list(activity));
        assertEquals(1, rows.size());
        // A new row shows the value with its unit, then its date and time, and ends marked as not
        // yet uploaded.
        assertTrue(rows.get(0), rows.get(0).startsWith("72.5 kg | Fecha: ") && rows.get(0).endsWith("No sincronizado"));

        AppTestSupport.contextMenu(list(activity), 0, activity.getString(R.string.modificar));
        answer("71.0");
        assertEquals(activity.getString(R.string.datosActualizados), ShadowToast.getTextOfLatestToast());
        rows = rows(list(activity));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("71.0 kg"));

        // This row is added straight to the database, so it only shows after the reload button.
        // Deleting row 0 afterwards leaves the 80.0 row, which shows that the 71.0 row added
        // through the screen was listed first.
        db.addPeso(new Medicion("01/01/2020 08:00", TipoMedicion.peso, 80.0, 1));
        activity.findViewById(R.id.btnRecargar).performClick();
        assertEquals(2, rows(list(activity)).size());

        AppTestSupport.contextMenu(list(activity), 0, activity.getString(R.string.eliminar));
        AppTestSupport.confirm();
        rows = rows(list(activity));
        assertEquals(1, rows.size());
        // The double space before the time is part of the label exactly as the screen builds it.
        assertTrue(rows.get(0), rows.get(0).startsWith("80.0 kg | Fecha: 01/01/2020 | Hora:  08:00"));
    }

    /** A dialog open when the screen is recreated (turning the device) comes back and acts on its row. */
    @Test
    public void dialogsActOnTheirRowAfterTheScreenIsRecreated() {
        // The row added second (79.0) is listed first, so position 1 is the 80.0 row.
        db.addPeso(new Medicion("01/01/2020 08:00", TipoMedicion.peso, 80.0, 1));
        db.addPeso(new Medicion("02/01/2020 08:00", TipoMedicion.peso, 79.0, 1));
        ActivityController<DatosActivity> controller = start(TipoMedicion.peso);
        AppTestSupport.contextMenu(list(controller.get()), 1, controller.get().getString(R.string.modificar));
        // recreate destroys and rebuilds the activity while the dialog is open. The restored
        // dialog must still reach the new activity and the row picked earlier, which 78.0 in row 1
        // and the surviving 79.0 row prove.
        controller.recreate();
        answer("78.0");
        List<String> rows = rows(list(controller.get()));
        assertTrue(rows.toString(), rows.get(0).startsWith("79.0 kg") && rows.get(1).startsWith("78.0 kg"));

        AppTestSupport.contextMenu(list(controller.get()), 1, controller.get().getString(R.string.eliminar));
        controller.recreate();
        AppTestSupport.confirm();
        rows = rows(list(controller.get()));
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).startsWith("79.0 kg"));
    }

    @Test
    public void badWeightIsRefused() {
        DatosActivity activity = open(TipoMedicion.peso);
        activity.findViewById(R.id.btnAdd).performClick();
        // Text that is not a number gets the format error toast and adds no row.
        answer("setenta");
        assertEquals(activity.getString(R.string.errorFormato), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(list(activity)).size());
    }

    @Test
    public void bloodPressureIsModifiedInPlace() {
        db.addTension(new Medicion("02/03/2026 09:15", TipoMedicion.tension, 120, 80, 70, 1));
        DatosActivity activity = open(TipoMedicion.tension);
        AppTestSupport.contextMenu(list(activity), 0, activity.getString(R.string.modificar));
        ((EditText) AppTestSupport.latestDialog().findViewById(R.id.txtSistolica)).setText("135");
        AppTestSupport.confirm();
        assertEquals(List.of("Sistólica: 135, Diastólica: 80, Pulso: 70 | Fecha: 02/03/2026 | Hora: 09:15 | No sincronizado"),
                rows(list(activity)));
    }

    @Test
    public void deleteAllRemovesOnlyThatKindOfTheUser() {
        db.addPeso(new Medicion("01/01/2020 08:00", TipoMedicion.peso, 80.0, 1));
        db.addPeso(new Medicion("01/01/2020 09:00", TipoMedicion.peso, 64.0, 2));
        db.addTension(new Medicion("02/03/2026 09:15", TipoMedicion.tension, 120, 80, 70, 1));
        DatosActivity activity = open(TipoMedicion.peso);
        // Delete-all from the options menu acts only on the screen's kind and the signed-in user,
        // so user 2's weight and user 1's blood pressure remain.
        shadowOf(activity).clickMenuItem(R.id.eliminar_todos);
        assertEquals(0, rows(list(activity)).size());
        assertEquals(1, db.findDatosByTipo(TipoMedicion.tension, 1).size());
        assertEquals(1, db.findDatosByTipo(TipoMedicion.peso, 2).size());
    }

    private static boolean standInLogged(String start) {
        // standInLog is a synchronized list, and streaming over it needs the lock held by hand so
        // the reader thread cannot add a line mid-iteration.
        synchronized (AppTestSupport.standInLog) {
            return AppTestSupport.standInLog.stream().anyMatch(line -> line.startsWith(start));
        }
    }

    /** Job 8: one pending row goes to the single endpoint, several to the list endpoint. */
    @Test
    public void pendingRowsAreUploadedAndMarkedSynced() throws Exception {
        // Starting the server here also rewrites the test users file and leaves the days file
        // empty.
        AppTestSupport.startStandIn();
        db.addPeso(new Medicion("01/01/2020 08:00", TipoMedicion.peso, 80.0, 1));
        DatosActivity activity = open(TipoMedicion.peso);
        activity.findViewById(R.id.btnSync).performClick();
        // awaitToast keeps idling the main looper until the result toast appears. After that, the
        // row label has switched to synced.
        assertEquals(activity.getString(R.string.syncOK), awaitToast());
        assertTrue(rows(list(activity)).get(0).endsWith("| Sincronizado"));
        // The server logs a kept request as its path followed by its body, which starts with {. A
        // single pending weight row goes to /AnadirMedicion.
        AppTestSupport.await(() -> standInLogged("kept /AnadirMedicion {"));

        db.addTension(new Medicion("02/03/2026 09:15", TipoMedicion.tension, 120, 80, 70, 1));
        db.addTension(new Medicion("03/03/2026 09:20", TipoMedicion.tension, 125, 82, 68, 1));
        DatosActivity tension = open(TipoMedicion.tension);
        // The earlier sync toast is cleared so that awaitToast waits for this screen's own answer.
        ShadowToast.reset();
        tension.findViewById(R.id.btnSync).performClick();
        assertEquals(tension.getString(R.string.syncOK), awaitToast());
        for (String row : rows(list(tension))) {
            assertTrue(row, row.endsWith("| Sincronizado"));
        }
        // Two pending blood-pressure rows go together to that kind's list endpoint.
        AppTestSupport.await(() -> standInLogged("kept /AnadirListaMedicionesTensiones {"));
    }

    @Test
    public void nothingPendingAndRefusalLeaveRowsPending() throws Exception {
        AppTestSupport.startStandIn();
        DatosActivity activity = open(TipoMedicion.peso);
        activity.findViewById(R.id.btnSync).performClick();
        // With no pending rows nothing is sent and the message shows at once, so no waiting is
        // needed.
        assertEquals("Todos los datos ya están sincronizados", ShadowToast.getTextOfLatestToast());

        db.addPeso(new Medicion("01/01/2020 08:00", TipoMedicion.peso, 80.0, 1));
        db.addPeso(new Medicion("02/01/2020 08:00", TipoMedicion.peso, 79.0, 1));
        // Without a cloud patient id the upload is refused. Both rows must stay at sincronizado 0,
        // and the refusal must appear in the server log.
        globals.setCloudPatientId(null);
        // The reload brings the two weight rows added directly to the database into the screen's
        // list as pending.
        activity.findViewById(R.id.btnRecargar).performClick();
        ShadowToast.reset();
        activity.findViewById(R.id.btnSync).performClick();
        assertEquals(activity.getString(R.string.syncError), awaitToast());
        for (Medicion medicion : db.findDatosByTipo(TipoMedicion.peso, 1)) {
            assertEquals(0, medicion.sincronizado);
        }
        assertTrue(standInLogged("refused /AnadirListaMediciones "));
    }
}
