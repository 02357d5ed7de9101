// Stand-in for the loopj android-async-http 2.0 response handler: receives the outcome of a request
// on the Looper it was built with.
package com.loopj.android.http.handlers;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

public abstract class AsyncHttpResponseHandler {

    private final Handler m_handler;

    public AsyncHttpResponseHandler(Looper looper) {
        m_handler = new Handler(looper);
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }

    // Called by AsyncHttpClient from its worker thread; a null error means success.
    public final void sendResult(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        m_handler.post(() -> {
            if (error == null) {
                onSuccess(statusCode, headers, responseBody);
            } else {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }
}
