// Stand-in for the loopj android-async-http 2.0 hook that adjusts how an IAsyncHttpClientOptions builds its client.
package com.loopj.android.http.interfaces;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public interface IConfigurationInterceptor {

    boolean useDefaultConfig();

    void configureComponents(RequestConfig.Builder requestConfig, HttpClientBuilder clientBuilder,
                             PoolingHttpClientConnectionManager connectionManager);
}
