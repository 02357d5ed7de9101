/*
 * Callbacks for when a hold on the microphone button starts and when it ends.
 */
package com.obtetra.accmobile.library.audio;

public interface MicrophoneUtilityListener {
    public void holdingMicrophoneButtonBegan();
    public void holdingMicrophoneButtonEnded();
}
