/*
 * Holds one audio packet's payload bytes, sequence number and timestamp; the array is kept by
 * reference, not copied.
 */
package com.obtetra.accmobile.library.audio;

public class AudioData {

    private byte[] m_data;
    private int m_sequenceNumber;
    private long m_timestamp;

    /**
     * A null data array is accepted, as in the empty probe packet.
     */
    public AudioData(byte[] aData, int aSequenceNumber, long aTimestamp) {
        m_data = aData;
        m_sequenceNumber = aSequenceNumber;
        m_timestamp = aTimestamp;
    }

    public byte[] getData() {
        return m_data;
    }

    public int getSequenceNumber() {
        return m_sequenceNumber;
    }

    public long getTimestamp() {
        return m_timestamp;
    }
}
