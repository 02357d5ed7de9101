/*
 * Names the three audio payload encodings, each with a fixed integer code that toInt returns.
 */
package com.obtetra.accmobile.library.audio;

public enum AudioMediaFormat {
    PCMU(0),
    PCMA(1),
    L16(2);

    private final int value;
    private AudioMediaFormat(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
