/*
 * Lists the stream modes; these names are the mode strings that an image panel writes to and reads
 * from JSON.
 */
package com.obtetra.accmobile.library.webservice;

public enum StreamType  {
    live,
    play
}
