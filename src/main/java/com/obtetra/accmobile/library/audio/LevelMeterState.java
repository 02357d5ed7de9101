/*
 * Holds an average power and a peak power as public floats, set together by the constructor and
 * each readable or replaceable alone; no range is enforced.
 */
package com.obtetra.accmobile.library.audio;

public class LevelMeterState {
	public float m_AveragePower;
	public float m_PeakPower;
	public LevelMeterState(float averagePeakPower, float peakPower) {
		super();
		this.m_AveragePower = averagePeakPower;
		this.m_PeakPower = peakPower;
	}
	public float getAveragePower() {
		return m_AveragePower;
	}
	public void setAveragePower(float averagePower) {
		m_AveragePower = averagePower;
	}
	public float getPeakPower() {
		return m_PeakPower;
	}
	public void setPeakPower(float peakPower) {
		this.m_PeakPower = peakPower;
	}
	
}
