/*
 * Pairs an audio payload format with a synchronization source value and turns both into strings:
 * the format becomes a media type and the source becomes hexadecimal.
 */
package com.obtetra.accmobile.library.audio;

public class AudioConfiguration {

    private AudioMediaFormat m_audioFormat;
    private int m_ssrc;

    private static final String k_audioMediaFormatPCMU = "audio/basic";
    private static final String k_audioMediaFormatPCMA = "audio/PCMA";
    private static final String k_audioMediaFormatL16 = "audio/L16";

    public AudioConfiguration(AudioMediaFormat aAudioFormat, int aSsrc) {
        m_audioFormat = aAudioFormat;
        m_ssrc = aSsrc;
    }

    public AudioMediaFormat getAudioFormat() {
        return m_audioFormat;
    }

    public String getAudioFormatString() {
        switch (m_audioFormat) {
            case PCMU:
                return k_audioMediaFormatPCMU;
            case PCMA:
                return k_audioMediaFormatPCMA;
            case L16:
                return k_audioMediaFormatL16;
            default:
                // Reached only by a format constant that has no case above; it yields the PCMU
                // type.
                return k_audioMediaFormatPCMU;
        }
    }

    public int getSsrc() { return m_ssrc; }

    public String getSsrcString() {
        // Treats the value as unsigned and adds no leading zeros, so 255 gives ff and -1 gives
        // ffffffff.
        return Integer.toHexString(m_ssrc);
    }
}
