/*
 * Stand-in for the earbud vendor's custom-command channel (not served by any registry): only the
 * members the OTA code calls, plus the link to the device end. sendCustomCommand hands the bytes
 * to the connected device and gives its reply to the callback on the calling thread; a command
 * sent without response succeeds once handed over. What the device sends on its own (report)
 * goes to every added listener.
 */
package command;

import com.jieli.jl_rcsp.model.base.BaseError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomCommandManager {
    public static final int ERR_NOT_CONNECTED = 1;
    public static final int ERR_NO_RESPONSE = 2;

    /** The device end of the link: its reply to a command, null when it gives none. */
    public interface Device {
        byte[] onCommand(byte[] data);
    }

    private static volatile Device device;
    private static final List<OnCustomCommandListener> listeners = new CopyOnWriteArrayList<>();

    public static void connect(Device connected) {
        device = connected;
    }

    public static void report(byte[] data) {
        for (OnCustomCommandListener listener : listeners) {
            listener.onCustomCommand(null, data);
        }
    }

    public static void sendCustomCommand(boolean isNoResponse, byte[] data, OnCustomCommandCallback callback) {
        Device target = device;
        if (target == null) {
            callback.onError(null, new BaseError(ERR_NOT_CONNECTED, "device not connected"));
            return;
        }
        byte[] reply = target.onCommand(data);
        if (isNoResponse) {
            callback.onSuccess(null, null);
        } else if (reply == null) {
            callback.onError(null, new BaseError(ERR_NO_RESPONSE, "no response from device"));
        } else {
            callback.onSuccess(null, reply);
        }
    }

    public static void addOnCustomCommandListener(OnCustomCommandListener listener) {
        listeners.add(listener);
    }

    public static void removeOnCustomCommandListener(OnCustomCommandListener listener) {
        listeners.remove(listener);
    }
}
