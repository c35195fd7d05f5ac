/*
 * Stand-in for the metal detector, a device: it plays the detector's side of the serial protocol
 * over Robolectric's Bluetooth socket shadow. It streams frames from the values its caller sets,
 * keeps the settings that W, L, M and D send, answers R from them, answers G, takes V, and drops
 * the link when told or when the app closes its socket.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class StandInDetector implements Runnable {
    private static final int ACK = 170;
    public static final long FRAME_INTERVAL = 100;
    static volatile StandInDetector paired;

    /**
     * '*' or '@': the frame's start marker, which tells the app which firmware it talks to.
     */
    public final char firmware;
    /**
     * A frame's values, written in the order in which Detector hands them to VariableChangedEvent.
     */
    public volatile int bobina1, bobina2, bobina3, tensao1, tensao2, tensao3;
    public volatile int sensibilidade1, sensibilidade2, sensibilidade3, offset;
    public volatile int permitirPulsado, filtroSolo, battery, inhibitSound, threshold;
    public volatile char closing = '#';
    public volatile boolean streaming = true;
    /**
     * The settings the detector holds.
     */
    public volatile int sensitivity = 1, volume = 1, detectionMode, reflex = 1, noiseReduction;
    public volatile int language, groundBalanceMode, groundMineralization = 1;
    public volatile int keepAlives, groundBalances;
    private volatile boolean linked;
    private BluetoothSocket socket;
    private OutputStream toApp;
    private InputStream fromApp;

    private StandInDetector(char firmware) {
        this.firmware = firmware;
    }

    /**
     * Pairs a new stand-in with the default adapter, with the permission to link to it.
     */
    public static StandInDetector pair(char firmware) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        paired = new StandInDetector(firmware);
        return paired;
    }

    void attach(BluetoothSocket socket) {
        this.socket = socket;
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        linked = true;
        new Thread(this, "stand-in detector").start();
    }

    public void dropLink() {
        linked = false;
    }

    /**
     * The link lasts until dropLink() or until the app closes its socket.
     */
    private boolean linked() {
        return linked && socket.isConnected();
    }

    /**
     * Sends a frame, then answers what the app sends until the next frame is due.
     */
    @Override
    public void run() {
        try {
            // The app connects the socket after the stand-in gets it.
            while (linked && !socket.isConnected()) {
                Thread.sleep(5);
            }
            while (linked()) {
                if (streaming) {
                    send(frame());
                }
                long due = System.currentTimeMillis() + FRAME_INTERVAL;
                while (linked() && System.currentTimeMillis() < due) {
                    if (fromApp.available() > 0) {
                        answer(fromApp.read());
                    } else {
                        Thread.sleep(5);
                    }
                }
            }
            toApp.close();
        } catch (IOException | InterruptedException e) {
            linked = false;
        }
    }

    private byte[] frame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(firmware);
        for (int value : new int[] {tensao1, tensao2, tensao3, bobina1, bobina2, bobina3,
                sensibilidade1, sensibilidade2, sensibilidade3, offset}) {
            writeInt(out, value);
        }
        out.write(permitirPulsado);
        out.write(filtroSolo);
        out.write(battery);
        if (firmware == '@') {
            out.write(inhibitSound);
            out.write(threshold);
        }
        out.write(closing);
        return out.toByteArray();
    }

    private void answer(int command) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (command) {
            case 'W':
                sensitivity = readInt();
                volume = readInt();
                detectionMode = fromApp.read();
                reflex = readInt();
                noiseReduction = readInt();
                out.write(ACK);
                break;
            case 'L':
                language = fromApp.read();
                out.write(ACK);
                break;
            case 'M':
                groundBalanceMode = fromApp.read();
                out.write(ACK);
                break;
            case 'D':
                groundMineralization = fromApp.read();
                out.write(ACK);
                break;
            case 'R':
                writeInt(out, sensitivity);
                writeInt(out, volume);
                out.write(detectionMode);
                writeInt(out, reflex);
                writeInt(out, noiseReduction);
                if (firmware == '@') {
                    out.write(language);
                    out.write(groundBalanceMode);
                    out.write(groundMineralization);
                }
                break;
            case 'G':
                groundBalances++;
                out.write(ACK);
                break;
            case 'V':
                keepAlives++;
                break;
            default:
                break;
        }
        send(out.toByteArray());
    }

    private void send(byte[] bytes) throws IOException {
        if (bytes.length > 0) {
            toApp.write(bytes);
            toApp.flush();
        }
    }

    private int readInt() throws IOException {
        int low = fromApp.read();
        return (short) (low | fromApp.read() << 8);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
