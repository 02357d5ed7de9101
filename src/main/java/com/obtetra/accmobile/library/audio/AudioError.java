/*
 * Lists audio failure kinds, each tied to a fixed integer code that toInt returns, from 0 for
 * Success to 7 for Unknown.
 */
package com.obtetra.accmobile.library.audio;

public enum AudioError {
    Success(0),
    ManagerFocus(1),
    RecorderInit(2),
    RecorderStart(3),
    RecorderStop(4),
    RouteInput(5),
    GatewayResponse(6),
    Unknown(7);

    private final int value;
    private AudioError(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
