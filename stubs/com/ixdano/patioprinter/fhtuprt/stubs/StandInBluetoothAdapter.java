// Stand-in for the Bluetooth stack's adapter (a Robolectric shadow): see the class comment.
package com.ixdano.patioprinter.fhtuprt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the Bluetooth stack's adapter, where Robolectric's own broadcasts nothing and finds
 * nothing. enable() and disable() also broadcast ACTION_STATE_CHANGED with STATE_ON / STATE_OFF.
 * startDiscovery(), with Bluetooth on, broadcasts ACTION_FOUND for each StandInPrinter that is on,
 * its device named, twice as an inquiry that sees a device again does, then
 * ACTION_DISCOVERY_FINISHED.
 */
@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter realAdapter;

    @Implementation
    protected boolean enable() {
        super.enable();
        broadcastState(BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    protected boolean disable() {
        super.disable();
        broadcastState(BluetoothAdapter.STATE_OFF);
        return true;
    }

    @Implementation
    protected boolean startDiscovery() {
        if (!realAdapter.isEnabled()) {
            return false;
        }
        super.startDiscovery();
        for (int seen = 0; seen < 2; seen++) {
            for (StandInPrinter printer : StandInPrinter.inRange()) {
                BluetoothDevice device = realAdapter.getRemoteDevice(printer.address);
                shadowOf(device).setName(printer.name);
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }

    private static void broadcastState(int state) {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
