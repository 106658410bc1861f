/*
 * Drives MainActivity's sign-in through its two fields and login button, then checks the outcome
 * in Globals, in the DBManager user table and in the toasts. signIn builds a fresh activity on
 * each call and returns right after the click. Tests that wait for an answer therefore use
 * AppTestSupport.await or awaitToast, while the empty-field checks read the toast at once.
 * AppTestSupport.startStandIn runs before each test and stopStandIn after it.
 */
package com.valsato.sensormanager;

import static com.valsato.sensormanager.AppTestSupport.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Usuario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * nameUUIDFromBytes gives the same name-based UUID for the same bytes on every run, so the
     * test can work out in advance the cloud patient id it expects for this e-mail.
     */
    private static final UUID CLOUD_ID = UUID.nameUUIDFromBytes("paciente@example.com".getBytes(StandardCharsets.UTF_8));

    private Globals globals;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
        globals = (Globals) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopStandIn();
    }

    private MainActivity signIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userEdTxt)).setText(email);
        ((EditText) activity.findViewById(R.id.passEdTxt)).setText(password);
        // Resetting just before the click means a toast from an earlier signIn in the same test is
        // never read as this attempt's; emptyFieldsAreAskedFor signs in twice.
        ShadowToast.reset();
        activity.findViewById(R.id.loginBtn).performClick();
        return activity;
    }

    /** Job 2: a new user is stored with the password encrypted; signing in again matches it. */
    @Test
    public void signInStoresThenMatchesTheUser() {
        MainActivity activity = signIn("paciente@example.com", "secreto");
        // The sign-in answer arrives later, so the result code and the globals are read only once
        // the activity is finishing.
        AppTestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(CLOUD_ID, globals.getCloudPatientId());

        Usuario user = new DBManager(globals).findUserByUsername("paciente@example.com");
        assertEquals(user.id, globals.getUserId());
        assertNotEquals("secreto", user.password);

        // Clearing the id to 0 makes the next assertion prove that the second sign-in sets it
        // again, to the row already stored.
        globals.setUserId(0);
        MainActivity again = signIn("paciente@example.com", "secreto");
        AppTestSupport.await(again::isFinishing);
        assertEquals(user.id, globals.getUserId());
    }

    /** After the password is changed on the server, the user stored here is still the one signed in. */
    @Test
    public void changedPasswordSignsInTheStoredUser() {
        DBManager db = new DBManager(globals);
        Usuario stored = new Usuario();
        stored.email = "paciente@example.com";
        stored.password = "clave anterior";
        // A local row for this e-mail with another password exists before signing in. The test
        // expects that row's id to be reused and its password no longer to equal the one it was
        // added with.
        int id = (int) db.addUser(stored);

        MainActivity activity = signIn("paciente@example.com", "secreto");
        AppTestSupport.await(activity::isFinishing);
        assertEquals(id, globals.getUserId());
        assertNotEquals("clave anterior", db.findUserByUsername("paciente@example.com").password);
    }

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity activity = signIn("paciente@example.com", "otra");
        assertEquals(activity.getString(R.string.loginError), awaitToast());
        assertEquals(0, globals.getUserId());
        assertNull(new DBManager(globals).findUserByUsername("paciente@example.com"));
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        MainActivity activity = signIn("", "secreto");
        assertEquals(activity.getString(R.string.emailError), ShadowToast.getTextOfLatestToast());
        activity = signIn("paciente@example.com", "");
        assertEquals(activity.getString(R.string.passError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerGivesNoConnection() {
        // Stopped early here; tearDown still calls stopStandIn afterwards.
        AppTestSupport.stopStandIn();
        MainActivity activity = signIn("paciente@example.com", "secreto");
        assertEquals(activity.getString(R.string.noConnection), awaitToast());
    }
}
