/*
 * Helpers shared by the Robolectric tests. startStandIn launches stubs/StandIn.java in a separate
 * java process and checks its first output line. A daemon thread then copies every later line to
 * the console and to standInLog, so a test can wait for the server to log a request. stopStandIn
 * kills the process and clears the log, and every start stops the previous process first. The
 * remaining helpers drive the UI as a user would, idling the main looper after each step so that
 * posted work and dialogs appear before the test looks.
 */
package com.valsato.sensormanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stubs/ stand-in in its own JVM and waits on the app's background work. */
final class AppTestSupport {
    /**
     * Scratch files under target/, rewritten by writeUsers and writeDays, so the files in stubs/
     * are never changed by a test.
     */
    static final File USERS = new File("target/test-users.txt");
    static final File DAYS = new File("target/test-days.txt");
    /** What the stand-in printed: one line per request it kept, refused or answered. */
    static final List<String> standInLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * At most one server runs at a time; the field is null when none is running.
     */
    private static Process standIn;

    private AppTestSupport() {
    }

    /** Starts the stand-in on this test's own users and days files, which a test may rewrite. */
    static void startStandIn() throws IOException {
        // Writes a single default user. writeDays with no arguments leaves the days file empty.
        writeUsers("paciente@example.com secreto");
        writeDays();
        startStandIn(USERS, DAYS);
    }

    static void startStandIn(File users, File days) throws IOException {
        stopStandIn();
        // Runs the server on the same JDK as the tests, passing the stub.cert system property and
        // the two file paths. ProcessBuilder.start throws NullPointerException if stub.cert is
        // unset. stderr is merged into stdout, so one reader sees both streams.
        standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/StandIn.java", System.getProperty("stub.cert"), "stand-in", users.getPath(), days.getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // readLine blocks until the server prints its first line. End of stream (null), or a first
        // line without "listening", counts as a failed start.
        String first = out.readLine();
        if (first == null || !first.contains("listening")) {
            throw new IllegalStateException("stand-in did not start: " + first);
        }
        // The reader keeps draining the output so the process never stalls on a full pipe. It is a
        // daemon, so it cannot keep the JVM alive, and it ends when the stream closes after
        // destroy.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    System.out.println(line);
                    standInLog.add(line);
                }
            } catch (IOException e) {
                // the stand-in stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static void stopStandIn() {
        if (standIn != null) {
            standIn.destroy();
            try {
                // Waiting for the exit means the old process is gone before any following start.
                // An interrupt is flagged again on the thread rather than lost.
                standIn.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            standIn = null;
        }
        // The log is cleared even when no server ran, so lines never carry over from one test into
        // the next.
        standInLog.clear();
    }

    static void writeUsers(String... lines) throws IOException {
        // Each call replaces the whole file, one argument per line.
        Files.write(USERS.toPath(), Arrays.asList(lines));
    }

    static void writeDays(String... lines) throws IOException {
        Files.write(DAYS.toPath(), Arrays.asList(lines));
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void await(BooleanSupplier condition) {
        // Sets a 30-second deadline. Each round runs the queued main-looper work, such as results
        // posted back from other threads, then sleeps 20 ms so those threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs any work posted in the same round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String awaitToast() {
        // If an earlier toast is still recorded, this returns at once, which is why callers reset
        // ShadowToast first.
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a row and picks an item of the context menu that opens, as a user would. */
    static void contextMenu(ListView list, int position, CharSequence item) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child views exist only for visible rows, so the adapter position is shifted by the first
        // visible one. performLongClick returns false when no listener handled the press.
        if (!list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick()) {
            throw new AssertionError("no context menu for row " + position);
        }
        // The code expects the context menu to show as the latest AlertDialog. Items are matched
        // by their text, so item must equal the menu label exactly.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + item);
    }

    /** The dialog fragment the screen just showed. */
    static AlertDialog latestDialog() {
        // Idles first, so a dialog fragment queued by the last action is actually shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses yes in the dialog the screen just showed. */
    static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a list's rows, each row's labels joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // A list with no adapter yet counts as empty. Rows are built through getView with no view
        // to reuse, so rows scrolled off screen are included too.
        for (int i = 0; i < (list.getAdapter() == null ? 0 : list.getAdapter().getCount()); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : texts(row));
        }
        return rows;
    }

    /**
     * A row that is not a single TextView is cast to a ViewGroup whose children must all be
     * TextViews; any other child fails with ClassCastException.
     */
    private static String texts(View row) {
        ViewGroup group = (ViewGroup) row;
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return String.join(" | ", texts);
    }
}
