package com.valsato.sensormanager.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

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

    @Test
    public void connectsAndReadsWhatTheSensorSends() throws Exception {
        BluetoothManager.getInstance().dispose();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothManager bm = BluetoothManager.getInstance();
        assertTrue(bm.createConnection(UUID.fromString(BluetoothManager.MY_UUID), "00:11:22:33:44:55"));
        assertEquals(1, bm.openConnection());

        // The sensor's side of the socket: it sends one reading from its own thread, then that thread ends.
        Field socketField = BluetoothManager.class.getDeclaredField("mmSocket");
        socketField.setAccessible(true);
        ShadowBluetoothSocket sensor = shadowOf((BluetoothSocket) socketField.get(bm));
        Thread send = new Thread(() -> {
            try {
                OutputStream out = sensor.getInputStreamFeeder();
                out.write("PESO:72.5".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        send.start();
        send.join();

        assertEquals("PESO:72.5", bm.read().trim());
    }
}
