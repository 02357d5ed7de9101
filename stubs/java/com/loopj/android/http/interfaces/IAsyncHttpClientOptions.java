// Stand-in for the loopj android-async-http 2.0 client options: the settings AsyncHttpClient is built from.
package com.loopj.android.http.interfaces;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public interface IAsyncHttpClientOptions {

    IAsyncHttpClientOptions setIsSynchronous(boolean isSynchronous);

    boolean isSynchronous();

    IAsyncHttpClientOptions setSSLSocketFactory(SSLSocketFactory sslSocketFactory);

    SSLSocketFactory getSSLSocketFactory();

    IAsyncHttpClientOptions setURLEncodingEnabled(boolean enableEncoding);

    boolean isURLEncodingEnabled();

    IAsyncHttpClientOptions setUserAgent(String userAgent);

    String getUserAgent();

    IAsyncHttpClientOptions setIsHandlingRedirects(boolean enableRedirects, boolean enableRelative, boolean enableCircular);

    boolean isHandlingRedirects();

    boolean isHandlingCircularRedirects();

    boolean isHandlingRelativeRedirects();

    IAsyncHttpClientOptions setEnableContentCompression(boolean enabled);

    boolean isContentCompressionEnabled();

    IAsyncHttpClientOptions setKeepConnectionsAlive(boolean keepAlive);

    boolean areConnectionsKeptAlive();

    IAsyncHttpClientOptions setConfigurationInterceptor(IConfigurationInterceptor interceptor);

    IConfigurationInterceptor getConfigurationInterceptor();

    IAsyncHttpClientOptions setMaxParallelConnectionsTotal(int connections);

    int getMaxParallelConnectionsTotal();

    IAsyncHttpClientOptions setMaxParallelConnectionsPerRoute(int connectionsPerRoute);

    int getMaxParallelConnectionsPerRoute();

    IAsyncHttpClientOptions setDefaultCredentialsProvider(CredentialsProvider provider);

    CredentialsProvider getDefaultCredentialsProvider();

    // Builds the HTTP client from these options.
    CloseableHttpClient buildHttpClient(HttpClientBuilder builder);
}
