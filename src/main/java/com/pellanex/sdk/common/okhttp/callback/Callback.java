/*
 * Receives one HTTP exchange: parseNetworkResponse turns the response (any status) into a result
 * on the network thread, then onResponse gets that result; a failed call or a parse that throws
 * goes to onError instead.
 */
package com.pellanex.sdk.common.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
