/*
 * Hands the digest scheme variant to HttpClient through both the older params-based factory
 * interface and the newer context-based provider interface.
 */
package com.obtetra.accmobile.library.webservice;

import java.nio.charset.Charset;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class FixedDigestSchemeFactory implements AuthSchemeFactory, AuthSchemeProvider {

    private final Charset charset;

    public FixedDigestSchemeFactory(Charset charset) {
        super();
        this.charset = charset;
    }

    /**
     * The stored charset stays null here and is passed as null to every scheme that create builds.
     */
    public FixedDigestSchemeFactory() {
        this(null);
    }

    @SuppressWarnings("deprecation")
    public AuthScheme newInstance(final HttpParams params) {
        return new FixedDigestScheme();
    }

    @Override
    public AuthScheme create(HttpContext context) {
        return new FixedDigestScheme(charset);
    }
}
