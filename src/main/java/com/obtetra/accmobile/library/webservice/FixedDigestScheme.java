/*
 * Wraps the HttpClient digest scheme so an algorithm parameter reading MD5 in any letter case
 * comes back upper case; every other parameter, and each constructor, goes straight to the parent.
 */
package com.obtetra.accmobile.library.webservice;

import java.nio.charset.Charset;

import org.apache.http.impl.auth.DigestSchemeHC4;

// Patch Apache DigestScheme to report the MD5 algorithm parameter in upper case.
class FixedDigestScheme extends DigestSchemeHC4 {

    public FixedDigestScheme() {
        super();
    }

    public FixedDigestScheme(Charset credentialsCharset) {
        super(credentialsCharset);
    }

    @Override
    public String getParameter(String name) {
        String parameter = super.getParameter(name);
        // A null or other algorithm value, such as MD5-sess, fails this check and is returned as
        // read.
        if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(parameter)) {
            return "MD5";
        }
        return parameter;
    }

}
