/*
 * Drives the app end to end under Robolectric and prints what each screen shows instead of
 * asserting anything. It starts the StandIn server on stubs/users.txt and stubs/days.txt and
 * builds PrincipalActivity from the package's launch intent. It then follows the sign-in intent
 * that screen starts, types the first user from the file, presses sign in, and waits until the
 * screen finishes or a toast appears. The finally block stops the server whatever fails.
 */
package com.valsato.sensormanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app as its manifest launches it, in Robolectric, and prints what its screens show:
 * the launcher sends the user to sign in, and the first user of stubs/users.txt signs in against
 * the stand-in. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppTestSupport.startStandIn(new File("stubs/users.txt"), new File("stubs/days.txt"));
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.valsato.sensormanager");
            // setup runs create, start and resume. With no user signed in, onCreate starts the
            // sign-in screen, which is read back next through getNextStartedActivity.
            PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, launcher).setup().get();
            Intent next = shadowOf(principal).getNextStartedActivity();
            System.out.println("\nLaunched " + launcher.getComponent().getShortClassName() + ", which opens "
                    + next.getComponent().getShortClassName());

            MainActivity signIn = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            print(signIn);
            // Lines starting with # are skipped. The first remaining line is split on whitespace
            // into e-mail and password, so a file without such a line fails with
            // NoSuchElementException.
            String[] user = Files.readAllLines(new File("stubs/users.txt").toPath()).stream()
                    .filter(line -> !line.startsWith("#")).findFirst().get().split("\\s+");
            ((EditText) signIn.findViewById(R.id.userEdTxt)).setText(user[0]);
            ((EditText) signIn.findViewById(R.id.passEdTxt)).setText(user[1]);
            signIn.findViewById(R.id.loginBtn).performClick();
            // Either outcome ends the wait: a finishing screen means sign-in passed, and a toast
            // carries the refusal. await throws after 30 seconds.
            AppTestSupport.await(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null);
            System.out.println("Signed in as " + user[0] + ": " + (signIn.isFinishing() ? "yes" : ShadowToast.getTextOfLatestToast()));

            // A fresh PrincipalActivity now finds the signed-in user id and lists that user's
            // devices.
            print(Robolectric.buildActivity(PrincipalActivity.class, launcher).setup().get());
        } finally {
            AppTestSupport.stopStandIn();
        }
    }

    private static void print(Activity activity) {
        System.out.println("\n== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        System.out.println();
    }

    /**
     * ListView is tested before ViewGroup because it is one. EditText and Button extend TextView,
     * so they print their text, or their hint in brackets when the text is empty. ImageView prints
     * its content description, and any other leaf view prints nothing.
     */
    private static void print(View view, String indent) {
        if (view instanceof ListView) {
            System.out.println(indent + "list: " + AppTestSupport.rows((ListView) view));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ImageView) {
            System.out.println(indent + "image button: " + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
