/*
 * Robolectric tests of the Fitbit flow against the StandIn server: authorising, fetching the days
 * since the last sync, and uploading and deleting pending activity and sleep rows. setUp signs in
 * user 1, clears the shared FitbitData consumer's token, and starts the server with an empty days
 * file that a test may rewrite before opening the screen. State passes between steps through the
 * default shared preferences (token, tokenSecret, autorizado, lastSync) and through the rows
 * DBManager holds for user 1.
 */
package com.valsato.sensormanager;

import static com.valsato.sensormanager.AppTestSupport.awaitToast;
import static com.valsato.sensormanager.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.Medicion;
import com.valsato.sensormanager.model.TipoMedicion;
import com.valsato.sensormanager.util.FitbitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Jobs 6, 9, 10 and 11: authorising Fitbit, fetching its days, uploading and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class FitbitTest {
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private Globals globals;
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        globals = (Globals) RuntimeEnvironment.getApplication();
        globals.setUserId(1);
        globals.setCloudPatientId(UUID.randomUUID());
        db = new DBManager(globals);
        // mConsumer is static, so without this reset a token from an earlier test would still be
        // set on it.
        FitbitData.mConsumer.setTokenWithSecret(null, null);
        AppTestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopStandIn();
    }

    /** Runs the authorisation as the user would: the app opens the page, the browser answers demo://callback. */
    private ActivityController<AutorizarFitBitActivity> authorize() throws Exception {
        ActivityController<AutorizarFitBitActivity> controller =
                Robolectric.buildActivity(AutorizarFitBitActivity.class).setup();
        // Waits until the screen has started an intent, which is the browser call checked next.
        AppTestSupport.await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The test plays the browser. It opens the authorize URL itself and, with redirects turned
        // off, reads the 302 Location, which is the app's callback URI.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // The callback must resolve to AutorizarFitBitActivity through the manifest, just as a
        // real browser redirect would.
        assertEquals(AutorizarFitBitActivity.class.getName(),
                globals.getPackageManager().resolveActivity(callback, 0).activityInfo.name);

        // newIntent delivers the callback to the existing screen. The wait then holds until that
        // screen finishes, and the test after this one checks the token it stored.
        controller.newIntent(callback);
        AppTestSupport.await(() -> controller.get().isFinishing());
        return controller;
    }

    private DatosFitBitActivity open() {
        Intent intent = new Intent(globals, DatosFitBitActivity.class).putExtra("nombre", "Fitbit")
                .putExtra("tipoMedicion", TipoMedicion.fitbit);
        return Robolectric.buildActivity(DatosFitBitActivity.class, intent).setup().get();
    }

    private static ListView actividad(DatosFitBitActivity activity) {
        return activity.findViewById(R.id.LstDatosActividad);
    }

    private static ListView sueno(DatosFitBitActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        return activity.findViewById(R.id.LstDatosSueno);
    }

    /**
     * Builds an activity row label: the day, then steps, calories and distance, then the sync
     * label, all joined by " | ".
     */
    private static String activityRow(LocalDate day, String values, String sync) {
        return "Fecha: " + DIA.format(day) + " | " + values + " | " + sync;
    }

    @Test
    public void authorisationKeepsTheTokenAndStoresTheDevice() throws Exception {
        ActivityController<AutorizarFitBitActivity> controller = authorize();
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(globals).getString("token", null));
        assertTrue(db.existsFitbitDevice(1));
        assertEquals(PrincipalActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alreadyAuthorisedStoresTheDeviceAtOnce() {
        // With autorizado set to si, the screen skips the browser, stores the device, and returns
        // to PrincipalActivity with CLEAR_TOP.
        PreferenceManager.getDefaultSharedPreferences(globals).edit().putString("autorizado", "si").commit();
        AutorizarFitBitActivity activity = Robolectric.buildActivity(AutorizarFitBitActivity.class).setup().get();
        assertTrue(db.existsFitbitDevice(1));
        Intent principal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), principal.getComponent().getClassName());
        assertTrue((principal.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Job 9: every day since the last sync (kept as the app writes it, unpadded) is stored, uploaded and shown. */
    @Test
    public void fetchStoresUploadsAndShowsTheDaysSinceLastSync() throws Exception {
        LocalDate today = LocalDate.now();
        // Picks the fifth of this month if today is past the fifth, otherwise the fifth of last
        // month, so it is never after today. On the fifth itself it falls back a month.
        LocalDate fifth = (today.getDayOfMonth() > 5 ? today : today.minusMonths(1)).withDayOfMonth(5);
        // Each line is a date with steps, calories and distance, or a date followed by a sleep
        // start and four numbers. LocalDate's toString gives yyyy-MM-dd.
        AppTestSupport.writeDays(fifth + " 9120 2310 6.48", fifth + " " + fifth.minusDays(1) + "T23:40:00.000 14 412 31 9",
                today + " 3210 1650 2.27");
        authorize();
        PreferenceManager.getDefaultSharedPreferences(globals).edit()
                .putString("lastSync", fifth.getYear() + "-" + fifth.getMonthValue() + "-5").commit();

        DatosFitBitActivity activity = open();
        assertEquals(activity.getString(R.string.syncOK), awaitToast());
        // Both activity days come back, newest first, and each is marked synced because the fetch
        // also uploads it.
        assertEquals(List.of(activityRow(today, "3210 pasos | 1650 calorias | 2.27 km", "Sincronizado"),
                activityRow(fifth, "9120 pasos | 2310 calorias | 6.48 km", "Sincronizado")), rows(actividad(activity)));
        // Sleep is labelled with the day before the fifth, when it began at 23:40. 412 minutes
        // asleep reads as 6 horas, 52 minutos, since 412 = 6 × 60 + 52.
        assertEquals(List.of("Fecha: " + DIA.format(fifth.minusDays(1)) + " | Hora en irse a la cama:  23:40"
                + " | Tiempo que tarda en dormirse: 14 minutos | Tiempo real dormido: 6 horas, 52 minutos"
                + " | Número de veces inquieto: 9 veces | Sincronizado"), rows(sueno(activity)));
        // After a successful fetch, lastSync moves to today, again unpadded.
        assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth(),
                PreferenceManager.getDefaultSharedPreferences(globals).getString("lastSync", null));
    }

    /** The first visit starts with empty lists: the fetched rows still get their context menu. */
    @Test
    public void fetchingAgainUpdatesTodayAndFetchedRowsCanBeDeleted() throws Exception {
        LocalDate today = LocalDate.now();
        AppTestSupport.writeDays(today + " 3210 1650 2.27", today + " " + today + "T00:12:00.000 21 389 40 12");
        authorize();
        DatosFitBitActivity activity = open();
        assertEquals(activity.getString(R.string.syncOK), awaitToast());

        // Same day, new numbers. The second fetch must replace today's rows rather than add more,
        // and 401 minutes shows as 6 horas, 41 minutos (401 = 6 × 60 + 41).
        AppTestSupport.writeDays(today + " 5012 1980 3.5", today + " " + today + "T00:12:00.000 21 401 40 12");
        ShadowToast.reset();
        activity.findViewById(R.id.btnObtenerDatosFitbit).performClick();
        assertEquals(activity.getString(R.string.syncOK), awaitToast());
        assertEquals(List.of(activityRow(today, "5012 pasos | 1980 calorias | 3.5 km", "Sincronizado")),
                rows(actividad(activity)));
        List<String> sleep = rows(sueno(activity));
        assertEquals(1, sleep.size());
        assertTrue(sleep.get(0), sleep.get(0).contains("6 horas, 41 minutos") && sleep.get(0).endsWith("| Sincronizado"));

        // The sleep list was empty on the first visit, yet the rows fetched since must still
        // answer a long press. Deleting the sleep row leaves only the activity row under the
        // fitbit kind.
        AppTestSupport.contextMenu(sueno(activity), 0, activity.getString(R.string.eliminar));
        AppTestSupport.confirm();
        assertEquals(1, db.findDatosByTipo(TipoMedicion.fitbit, 1).size());
    }

    private void addSleep(String fecha, int tarda, int dormido, int despierto, int inquieto) {
        db.addSuenoFitbit(new Medicion(fecha, TipoMedicion.fitbitSueno, tarda, dormido, despierto, inquieto, 1));
    }

    /** Job 10: the sync button uploads the pending rows of both kinds. */
    @Test
    public void syncButtonUploadsPendingRows() {
        db.addActividadFitbit(new Medicion("01/12/2026 00:00", TipoMedicion.fitbitActividad, 8000, 2000, 5.5, 1));
        addSleep("30/11/2026 23:30", 14, 412, 31, 9);
        DatosFitBitActivity activity = open();
        ShadowToast.reset();
        activity.findViewById(R.id.btnSyncFitbit).performClick();
        assertEquals(activity.getString(R.string.syncOK), awaitToast());
        assertTrue(rows(actividad(activity)).get(0).endsWith("| Sincronizado"));
        assertTrue(rows(sueno(activity)).get(0).endsWith("| Sincronizado"));
        synchronized (AppTestSupport.standInLog) {
            // The sleep upload body must carry tiempoAntesDormirse with the 14 given to addSleep.
            assertTrue(AppTestSupport.standInLog.stream().anyMatch(line -> line.startsWith("kept /AnadirListaFitBitSueno ")
                    && line.contains("\"tiempoAntesDormirse\":14,")));
        }
    }

    private String syncPressed() {
        DatosFitBitActivity activity = open();
        ShadowToast.reset();
        activity.findViewById(R.id.btnSyncFitbit).performClick();
        return awaitToast();
    }

    private List<String> pending() {
        List<String> fechas = new ArrayList<String>();
        for (Medicion medicion : db.findDatosByTipo(TipoMedicion.fitbit, 1)) {
            if (medicion.sincronizado == 0) {
                fechas.add(medicion.fecha);
            }
        }
        return fechas;
    }

    /**
     * The cloud refuses a row whose date is not in the app's form: some activity is accepted, then
     * no activity (an error) while some sleep is. Only the accepted rows are marked synced.
     */
    @Test
    public void syncButtonTellsWhenRowsAreRefusedAndKeepsThemPending() {
        // A yyyy-MM-dd date, which the server refuses, sits next to one in the app's dd/MM/yyyy
        // form. Half the activity goes through, which gives the partial-success message, and only
        // the refused row stays pending.
        db.addActividadFitbit(new Medicion("2026-12-02 00:00", TipoMedicion.fitbitActividad, 6000, 1800, 4.1, 1));
        db.addActividadFitbit(new Medicion("01/12/2026 00:00", TipoMedicion.fitbitActividad, 8000, 2000, 5.5, 1));
        assertEquals(globals.getString(R.string.syncAlgunosOk), syncPressed());
        assertEquals(List.of("2026-12-02 00:00"), pending());

        addSleep("2026-11-29 23:10", 10, 400, 20, 5);
        addSleep("30/11/2026 23:30", 14, 412, 31, 9);
        // Now every pending activity row is refused while one sleep row goes through, and the
        // screen reports an error. The refused sleep row joins the pending list in stored order.
        assertEquals(globals.getString(R.string.syncError), syncPressed());
        assertEquals(List.of("2026-12-02 00:00", "2026-11-29 23:10"), pending());
    }

    /** Without authorisation the screen says so and is not left behind a progress dialog. */
    @Test
    public void unauthorisedFetchLeavesTheScreenUsable() {
        DatosFitBitActivity activity = open();
        // With no authorisation the screen shows this toast at once, and the progress dialog it
        // opened is no longer showing.
        assertEquals("Debes autorizar primero los permisos en fitbit", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A failed fetch keeps the last sync date, so the same days are asked for again. */
    @Test
    public void fetchWithATokenFitbitDidNotIssueStoresNothing() {
        PreferenceManager.getDefaultSharedPreferences(globals).edit().putString("autorizado", "si")
                .putString("token", "caducado").putString("tokenSecret", "secreto").putString("lastSync", "2026-12-1").commit();
        DatosFitBitActivity activity = open();
        assertEquals(activity.getString(R.string.syncError), awaitToast());
        assertNull(db.findDatosByTipo(TipoMedicion.fitbit, 1));
        assertEquals("2026-12-1", PreferenceManager.getDefaultSharedPreferences(globals).getString("lastSync", null));
    }

    /** Job 11: delete one row of the tab shown after confirming, then all rows of the other tab's kind. */
    @Test
    public void rowsAreDeletedFromTheTabShown() {
        // With no server running, deleting touches only the local database.
        AppTestSupport.stopStandIn();
        db.addActividadFitbit(new Medicion("01/12/2026 00:00", TipoMedicion.fitbitActividad, 8000, 2000, 5.5, 1));
        addSleep("30/11/2026 23:30", 14, 412, 31, 9);
        addSleep("01/12/2026 23:10", 10, 400, 20, 5);
        DatosFitBitActivity activity = open();

        // sueno switches to the sleep tab first, so the delete hits the row under that tab and the
        // activity list is left alone.
        AppTestSupport.contextMenu(sueno(activity), 0, activity.getString(R.string.eliminar));
        AppTestSupport.confirm();
        assertEquals(1, rows(sueno(activity)).size());
        assertEquals(1, rows(actividad(activity)).size());

        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Delete-all acts on the tab shown, here activity. The only row left is the earlier sleep
        // row, because row 0 deleted above was the later one.
        shadowOf(activity).clickMenuItem(R.id.eliminar_todos);
        List<Medicion> left = db.findDatosByTipo(TipoMedicion.fitbit, 1);
        assertEquals(1, left.size());
        assertEquals(TipoMedicion.fitbitSueno, left.get(0).tipoMedicion);
        assertEquals("30/11/2026 23:30", left.get(0).fecha);
    }
}
