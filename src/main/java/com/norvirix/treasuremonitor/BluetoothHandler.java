/*
 * Opens an RFCOMM socket to a paired device and keeps readers off the socket: run(), on a thread
 * of its own, is the only reader of the input stream, while every read method waits only on the
 * queue it fills, each with a timeout. run() may start only after connect() returned true, since
 * it reads from the stream that connect() sets. Writes go straight to the output stream and reach
 * the device on flush().
 */
package com.norvirix.treasuremonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The serial link to the paired detector over Bluetooth RFCOMM. run() moves every byte that
 * arrives into a buffer until the link fails; each read takes from that buffer and throws an
 * IOException when nothing has come within its timeout or the link is gone. Ints travel as two
 * bytes, low byte first.
 */
public class BluetoothHandler implements Runnable {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Put in the buffer when the link fails, so that a waiting read fails at once.
     */
    private static final int LINK_LOST = -1;
    /**
     * Holds bytes 0 to 255 as InputStream.read() gives them, so the marker -1 never clashes with
     * data.
     */
    private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<>();
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * Links to the first paired device. No adapter, nothing paired or a failed link gives false.
     */
    public boolean connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices.isEmpty()) {
            return false;
        }
        try {
            // When several devices are paired, the set's iteration order decides which one is
            // used.
            socket = devices.iterator().next().createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        try {
            int value;
            // End of stream gives -1, while close() ends the loop through an IOException instead;
            // both paths leave the marker.
            while ((value = input.read()) != -1) {
                received.add(value);
            }
        } catch (IOException e) {
        }
        received.add(LINK_LOST);
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Ends the link, so that run() ends too. Before connect() there is no link to end.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private Integer next(long timeout) throws IOException {
        Integer value;
        try {
            value = received.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait becomes an IOException, so callers handle it like a lost link.
            throw new IOException(e);
        }
        if (value != null && value == LINK_LOST) {
            // Putting the marker back makes every later read fail too, not only the first one that
            // finds it.
            received.add(LINK_LOST);
            throw new IOException("The link to the detector is lost");
        }
        return value;
    }

    private int read(long timeout) throws IOException {
        Integer value = next(timeout);
        if (value == null) {
            throw new IOException("Nothing came from the detector in " + timeout + " ms");
        }
        return value;
    }

    public char readChar(long timeout) throws IOException {
        return (char) read(timeout);
    }

    /**
     * Runs onPreTimeout once when nothing has come within preTimeout, then goes on waiting until
     * timeout.
     */
    public char readChar(long timeout, long preTimeout, Runnable onPreTimeout) throws IOException {
        Integer value = next(preTimeout);
        if (value != null) {
            return (char) (int) value;
        }
        onPreTimeout.run();
        // There is no second callback: with timeout 2000 and preTimeout 500, onPreTimeout runs
        // after 500 ms of silence and the read then waits up to 1500 ms more.
        return readChar(timeout - preTimeout);
    }

    public int readSingleByte(long timeout) throws IOException {
        return read(timeout);
    }

    public int readInt(long timeout) throws IOException {
        int low = read(timeout);
        // The cast to short makes the result signed: bytes 0x34 then 0x12 give 4660, and 0xFF then
        // 0xFF give -1.
        return (short) (low | read(timeout) << 8);
    }

    public void sendChar(char value) throws IOException {
        output.write(value);
    }

    public void writeInt(int value) throws IOException {
        output.write(value);
        // write() keeps only the low eight bits, so this call sends bits 8 to 15 and any higher
        // bits are lost.
        output.write(value >> 8);
    }

    public void flush() throws IOException {
        output.flush();
    }
}
