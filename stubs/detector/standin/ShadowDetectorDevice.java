/*
 * Part of the stand-in detector: a Robolectric shadow of the paired BluetoothDevice that hands
 * a new socket for each link the app opens to the stand-in.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowDetectorDevice extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // A new socket for each link, as a device gives; Robolectric's own shadow gives one socket
        // for every call.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInDetector.paired.attach(socket);
        return socket;
    }
}
