/*
 * Holds the settings for the asynchronous HTTP client and turns them into an Apache HttpClient in
 * buildHttpClient. Setters store a value and return this for chaining; the fields are also public
 * and can be written directly. The constructor builds one pooling connection manager for http and
 * https, and every client built from the same options object shares that pool. At build time the
 * stored settings are applied unless an interceptor opts out, after which the interceptor may
 * adjust the request config, the builder and the pool.
 */
package com.obtetra.accmobile.library.webservice;

import com.loopj.android.http.interfaces.IAsyncHttpClientOptions;
import com.loopj.android.http.interfaces.IConfigurationInterceptor;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.DefaultConnectionReuseStrategyHC4;
import org.apache.http.impl.client.BasicCredentialsProviderHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategyHC4;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.NoopUserTokenHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncHttpClientGatewayOptions implements IAsyncHttpClientOptions
{
    @NotNull @Override
    public IAsyncHttpClientOptions setIsSynchronous(boolean isSynchronous)
    {
        mIsSynchronous = isSynchronous;
        return this;
    }

    @Override
    public boolean isSynchronous()
    {
        return mIsSynchronous;
    }

    @NotNull
    public PoolingHttpClientConnectionManager getConnectionManager()
    {
        return mConnectionManager;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setSSLSocketFactory(@NotNull SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
        return this;
    }

    @Nullable @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return mSslSocketFactory;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setURLEncodingEnabled(boolean enableEncoding) {
        mIsUrlEncodingEnabled = enableEncoding;
        return this;
    }

    @Override
    public boolean isURLEncodingEnabled() {
        return mIsUrlEncodingEnabled;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setUserAgent(@NotNull @Nullable final String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    @Nullable @Override
    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * The parameters arrive in the order standard, relative, circular, which differs from the
     * order of the fields they set. Each flag reaches the request config only when the default
     * configuration applies in buildHttpClient.
     */
    @NotNull @Override
    public IAsyncHttpClientOptions setIsHandlingRedirects(boolean enableStandard, boolean enableRelative, boolean enableCircular) {
        mEnableRedirects = enableStandard;
        mEnableCircularRedirects = enableCircular;
        mEnableRelativeRedirects = enableRelative;
        return this;
    }

    @Override
    public boolean isHandlingRedirects()
    {
        return mEnableRedirects;
    }

    @Override
    public boolean isHandlingCircularRedirects() {
        return mEnableCircularRedirects;
    }

    @Override
    public boolean isHandlingRelativeRedirects() {
        return mEnableRelativeRedirects;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setEnableContentCompression(boolean enabled) {
        mEnableContentCompression = enabled;
        return this;
    }

    @Override
    public boolean isContentCompressionEnabled() {
        return mEnableContentCompression;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setKeepConnectionsAlive(boolean keepAlive) {
        mKeepConnectionsAlive = keepAlive;
        return this;
    }

    @Override
    public boolean areConnectionsKeptAlive() {
        return mKeepConnectionsAlive;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setConfigurationInterceptor(@NotNull IConfigurationInterceptor interceptor) {
        mConfigurationInterceptor = interceptor;
        return this;
    }

    @Nullable @Override
    public IConfigurationInterceptor getConfigurationInterceptor() {
        return mConfigurationInterceptor;
    }

    /**
     * The value is only stored here; the pool picks up the new limit when buildHttpClient applies
     * the default configuration. Example: setting 20 and then building with no interceptor gives
     * the pool a total of 20.
     */
    @NotNull @Override
    public IAsyncHttpClientOptions setMaxParallelConnectionsTotal(int connections) {
        mMaxConnectionsTotal = connections;
        return this;
    }

    @Override
    public int getMaxParallelConnectionsTotal() {
        return mMaxConnectionsTotal;
    }

    /**
     * Works like the total limit: it takes effect on the pool at the next build that uses the
     * default configuration.
     */
    @NotNull @Override
    public IAsyncHttpClientOptions setMaxParallelConnectionsPerRoute(int connectionsPerRoute) {
        mMaxConnectionsPerRoute = connectionsPerRoute;
        return this;
    }

    @Override
    public int getMaxParallelConnectionsPerRoute() {
        return mMaxConnectionsPerRoute;
    }

    @NotNull @Override
    public IAsyncHttpClientOptions setDefaultCredentialsProvider(@NotNull CredentialsProvider provider) {
        mCredentialsProvider = provider;
        return this;
    }

    @Nullable @Override
    public CredentialsProvider getDefaultCredentialsProvider() {
        return mCredentialsProvider;
    }

    /**
     * Field initializers run before this body, so the pool is created with the 100-connection
     * limits and replaces the plain manager from mConnectionManager's initializer.
     */
    public AsyncHttpClientGatewayOptions()
    {
        CreatePoolingConnectionManager();
    }

    private void CreatePoolingConnectionManager()
    {
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();

        try {
            sslContextBuilder.loadTrustMaterial(null, new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        SSLContext sslContext = null;
        try {
            sslContext = sslContextBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, new X509HostnameVerifier() {

            @Override
            public boolean verify(String host, SSLSession session) {
                return true;
            }

            @Override
            public void verify(String host, SSLSocket ssl) throws IOException {
            }

            @Override
            public void verify(String host, X509Certificate cert) throws SSLException {
            }

            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            }
        });

        // Maps each URL scheme to its socket factory. The pool looks up connections by scheme, so
        // requests with any other scheme have no factory.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslsf).build();

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // The limits read here are the fields' initial values, 100 each.
        connManager.setDefaultMaxPerRoute(mMaxConnectionsPerRoute);
        connManager.setMaxTotal(mMaxConnectionsTotal);

        mConnectionManager = connManager;
    }

    /**
     * Builds one client: registers the Digest scheme, fixes connection reuse and user-token
     * handling, and sets 15-second timeouts. It then applies the stored options when allowed, lets
     * the interceptor run last, and attaches the shared pool and the request config.
     */
    @NotNull @Override
    public CloseableHttpClient buildHttpClient(@NotNull HttpClientBuilder client)
    {
        RegistryBuilder<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create();

        // The registry holds only Digest, and the request config below names Digest as the
        // preferred scheme.
        authSchemeRegistry.register("Digest", new FixedDigestSchemeFactory());

        client.setDefaultAuthSchemeRegistry(authSchemeRegistry.build());

        // Configure the client

        client.setConnectionReuseStrategy(DefaultConnectionReuseStrategyHC4.INSTANCE);
        // NoopUserTokenHandler gives every connection a null user token, so the pool does not keep
        // connections apart by authenticated user.
        client.setUserTokenHandler(NoopUserTokenHandler.INSTANCE);

        // Client Config
        Collection<String> schemes = new ArrayList<>();
        schemes.add("Digest");

        // The socket, connect and pool-lease timeouts are all 15000 ms, that is 15 seconds.
        RequestConfig.Builder requestBuilder = RequestConfig.custom()
                .setSocketTimeout(15000)
                .setConnectTimeout(15000)
                .setConnectionRequestTimeout(15000)
                .setTargetPreferredAuthSchemes(schemes);

        // With no interceptor, or with one whose useDefaultConfig returns true, the stored options
        // are applied. Otherwise only the settings above and the interceptor shape the client.
        if((getConfigurationInterceptor() == null) || getConfigurationInterceptor().useDefaultConfig())
        {
            // A null user agent leaves the builder's own default in place.
            if(mUserAgent != null) {
                client.setUserAgent(mUserAgent);
            }

            requestBuilder.setCircularRedirectsAllowed(mEnableCircularRedirects);
            requestBuilder.setRelativeRedirectsAllowed(mEnableRelativeRedirects);
            requestBuilder.setRedirectsEnabled(mEnableRedirects);

            if(!mEnableContentCompression) {
                client.disableContentCompression();
            }

            // When keep-alive is off, no strategy is set here and the builder's default stays.
            if(mKeepConnectionsAlive) {
                client.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategyHC4.INSTANCE);
            }

            if(mCredentialsProvider != null) {
                client.setDefaultCredentialsProvider(mCredentialsProvider);
            }

            // Set the number of connections

            mConnectionManager.setMaxTotal(getMaxParallelConnectionsTotal());
            // Together with the line above, this pushes the current limits into the shared pool,
            // so changes made after construction take effect here. It also changes the limits for
            // earlier clients that use the same pool.
            mConnectionManager.setDefaultMaxPerRoute(getMaxParallelConnectionsPerRoute());

            // Expect: 100-continue lets the server reject a request, for example on
            // authentication, before the body is sent.
            requestBuilder.setExpectContinueEnabled(true);
        }

        if(getConfigurationInterceptor() != null)
        {
            // Runs after the defaults, so values it sets on the request builder, client builder or
            // pool override them.
            getConfigurationInterceptor().configureComponents(requestBuilder, client, mConnectionManager);
        }

        client.setConnectionManager(mConnectionManager);
        // The request config is built only now, after the interceptor, so the interceptor's
        // changes to requestBuilder are kept.
        client.setDefaultRequestConfig(requestBuilder.build());

        return client.build();
    }

    public boolean mIsSynchronous = false;

    public SSLSocketFactory mSslSocketFactory = null;

    /**
     * The constructor replaces this with the pool built for http and https.
     */
    public PoolingHttpClientConnectionManager mConnectionManager = new PoolingHttpClientConnectionManager();

    public IConfigurationInterceptor mConfigurationInterceptor = null;

    public String mUserAgent = null;

    /**
     * An empty credentials store by default. Callers add credentials to it or replace it, and it
     * is passed to the client only when the default configuration applies.
     */
    public CredentialsProvider mCredentialsProvider = new BasicCredentialsProviderHC4();

    public boolean mIsUrlEncodingEnabled = true;

    public boolean mEnableRedirects = true;

    public boolean mEnableRelativeRedirects = true;

    public boolean mEnableCircularRedirects = true;

    public boolean mEnableContentCompression = true;

    public boolean mKeepConnectionsAlive = false;

    /**
     * Read by the constructor and by each build that uses the default configuration, to size the
     * shared pool.
     */
    public int mMaxConnectionsTotal = 100;

    public int mMaxConnectionsPerRoute = 100;
}
