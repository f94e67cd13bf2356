package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Replacement for okhttputils' callback: the response is turned into T off the main thread, then
 * onResponse or onError runs on the main thread.
 */
public abstract class Callback<T> {

    /**
     * Lacks okhttputils' onBefore, onAfter and inProgress hooks.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
