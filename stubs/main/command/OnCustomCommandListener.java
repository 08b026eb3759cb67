/*
 * Stand-in for the earbud vendor's custom-command listener (not served by any registry): hears
 * what the device sends on its own, outside any command's reply.
 */
package command;

import android.bluetooth.BluetoothDevice;

public interface OnCustomCommandListener {
    void onCustomCommand(BluetoothDevice device, byte[] data);
}
