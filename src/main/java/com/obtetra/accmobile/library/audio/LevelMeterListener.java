package com.obtetra.accmobile.library.audio;

/**
 * Receives level meter updates.
 */
public interface LevelMeterListener {
    /**
     * Receives AudioInput's live normalized levels object, not a copy, once per level interval.
     */
    void updateLevelMeter(LevelMeterState aLevels);
}
