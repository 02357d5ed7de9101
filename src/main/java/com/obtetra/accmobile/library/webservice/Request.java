/*
 * Base for request bodies, which subclasses fill into this initially empty object from their
 * constructors.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class Request {
    JSONObject json = new JSONObject();
}
