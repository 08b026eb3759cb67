/*
 * Stand-in for the earbud vendor's custom-command result callback (not served by any registry):
 * the device's reply to one command, or the error that kept it from being answered.
 */
package command;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.model.base.BaseError;

public interface OnCustomCommandCallback {
    void onSuccess(BluetoothDevice device, byte[] data);

    void onError(BluetoothDevice device, BaseError error);
}
