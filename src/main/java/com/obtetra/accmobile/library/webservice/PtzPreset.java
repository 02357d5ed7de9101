/*
 * Immutable pairing of a PTZ preset's index with its name, both fixed in the constructor.
 */
package com.obtetra.accmobile.library.webservice;

public class PtzPreset {
    private final int index;
    private final String name;

    public PtzPreset(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
