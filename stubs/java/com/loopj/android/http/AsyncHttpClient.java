// Stand-in for the loopj android-async-http 2.0 client: runs each request with an httpclient-android
// client on a worker thread and hands the outcome to the response handler, which delivers it on its Looper.
package com.loopj.android.http;

import android.content.Context;

import com.loopj.android.http.handlers.AsyncHttpResponseHandler;
import com.loopj.android.http.interfaces.IAsyncHttpClientOptions;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDeleteHC4;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicCredentialsProviderHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtilsHC4;

/**
 * Sends each request on a shared cached pool of daemon worker threads. Each request gets a fresh
 * HttpClientContext that holds this client's single credentials provider. The worker reads the
 * whole response body into memory and closes the response. It then passes status, headers, body
 * and any error to handler.sendResult in one call. When options are given, they supply the
 * credentials provider and build the httpclient instance; a null provider falls back to a basic
 * one.
 */
public class AsyncHttpClient {

    private static final ExecutorService s_workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AsyncHttpClient");
        thread.setDaemon(true);
        return thread;
    });

    private final CloseableHttpClient m_httpClient;
    private final CredentialsProvider m_credentialsProvider;

    public AsyncHttpClient() {
        this(null);
    }

    public AsyncHttpClient(IAsyncHttpClientOptions options) {
        CredentialsProvider provider = options != null ? options.getDefaultCredentialsProvider() : null;
        m_credentialsProvider = provider != null ? provider : new BasicCredentialsProviderHC4();
        m_httpClient = options != null ? options.buildHttpClient(HttpClientBuilder.create()) : HttpClientBuilder.create().build();
    }

    public CredentialsProvider getCredentialsProvider() {
        return m_credentialsProvider;
    }

    public void addCredentials(AuthScope scope, UsernamePasswordCredentials credentials) {
        m_credentialsProvider.setCredentials(scope, credentials);
    }

    // context and params are not used: the callers pass null and put the query into the url.
    public void get(Context context, String url, Header[] headers, Object params, AsyncHttpResponseHandler handler) {
        execute(new HttpGetHC4(url), headers, handler);
    }

    public void post(Context context, String url, Header[] headers, HttpEntity entity, AsyncHttpResponseHandler handler) {
        HttpPostHC4 request = new HttpPostHC4(url);
        request.setEntity(entity);
        execute(request, headers, handler);
    }

    public void delete(Context context, String url, Header[] headers, Object params, AsyncHttpResponseHandler handler) {
        execute(new HttpDeleteHC4(url), headers, handler);
    }

    // A non-2xx answer fails with an HttpResponseException; a refused connection with the client's
    // HttpHostConnectException; any other error is passed as the cause of an IOException.
    private void execute(final HttpUriRequest request, Header[] headers, final AsyncHttpResponseHandler handler) {
        if (headers != null) {
            request.setHeaders(headers);
        }
        s_workers.execute(() -> {
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(m_credentialsProvider);
            int status = 0;
            Header[] responseHeaders = null;
            byte[] body = null;
            Throwable error = null;
            try {
                CloseableHttpResponse response = m_httpClient.execute(request, context);
                try {
                    status = response.getStatusLine().getStatusCode();
                    responseHeaders = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    body = entity != null ? EntityUtilsHC4.toByteArray(entity) : null;
                    if (status < 200 || status >= 300) {
                        error = new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                    }
                } finally {
                    response.close();
                }
            } catch (HttpHostConnectException e) {
                error = e;
            } catch (Exception e) {
                error = new IOException(e);
            }
            handler.sendResult(status, responseHeaders, body, error);
        });
    }
}
