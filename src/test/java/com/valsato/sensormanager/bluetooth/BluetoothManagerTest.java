/*
 * Exercises the BluetoothManager singleton against Robolectric's shadow Bluetooth socket. Each
 * test asks createConnection for a socket to an address and openConnection to connect it, with 1
 * meaning success. It then reads through read or readDeviceType while sensorSends feeds the
 * socket's input from another thread. The private field mmSocket is read by reflection to see
 * which socket the manager holds, so renaming that field breaks these tests.
 */
package com.valsato.sensormanager.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Job 12: connect to a sensor over RFCOMM and read what it sends until it hangs up. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private static final UUID SERVICE = UUID.fromString(BluetoothManager.MY_UUID);
    private BluetoothManager bm;

    @Before
    public void setUp() {
        // Whatever instance an earlier test left is disposed and the shadow adapter enabled before
        // the instance used here is taken.
        BluetoothManager.getInstance().dispose();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bm = BluetoothManager.getInstance();
    }

    private BluetoothSocket socket() throws Exception {
        Field socketField = BluetoothManager.class.getDeclaredField("mmSocket");
        socketField.setAccessible(true);
        return (BluetoothSocket) socketField.get(bm);
    }

    /** The sensor's side of the socket: it sends each piece once the last one is read, then its thread ends. */
    private void sensorSends(String... pieces) throws Exception {
        BluetoothSocket socket = socket();
        ShadowBluetoothSocket sensor = shadowOf(socket);
        // Each piece is written to the shadow socket's input feeder. The thread then polls
        // available every 10 ms until the reader has taken the piece, and waits 100 ms more so the
        // next piece arrives as a separate read. An exception here only ends this thread; it does
        // not fail the test.
        new Thread(() -> {
            try {
                OutputStream out = sensor.getInputStreamFeeder();
                for (String piece : pieces) {
                    out.write(piece.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    while (socket.getInputStream().available() > 0) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    @Test
    public void connectsAndReadsWhatTheSensorSends() throws Exception {
        assertTrue(bm.createConnection(SERVICE, "00:11:22:33:44:55"));
        assertEquals(1, bm.openConnection());
        // The two pieces must come back joined as "PESO:72.5", so read keeps reading past the
        // first piece.
        sensorSends("PESO:", "72.5");
        assertEquals("PESO:72.5", bm.read());
    }

    @Test
    public void readsTheDeviceTypeSentInPieces() throws Exception {
        bm.createConnection(SERVICE, "00:11:22:33:44:55");
        bm.openConnection();
        sensorSends("BASCU", "LA");
        assertEquals("BASCULA", bm.readDeviceType());
    }

    @Test
    public void connectsToTheAddressOfEachCall() throws Exception {
        bm.createConnection(SERVICE, "00:11:22:33:44:55");
        // The second call must replace the socket rather than keep the one made for the first
        // address.
        bm.createConnection(SERVICE, "66:77:88:99:AA:BB");
        assertEquals("66:77:88:99:AA:BB", socket().getRemoteDevice().getAddress());
    }

    @Test
    public void keepsTheSocketOfASuccessfulRetry() throws Exception {
        bm.createConnection(SERVICE, "00:11:22:33:44:55");
        BluetoothSocket first = socket();
        first.close(); // Robolectric's socket refuses to connect once closed
        // The first socket can no longer connect, so openConnection can only return 1 by retrying
        // with a new socket. The field must then hold that new, connected socket.
        assertEquals(1, bm.openConnection());
        assertTrue(socket() != first && socket().isConnected());
    }
}
