/*
 * One tuner device. tune applies parameters within a timeout and returns 0 or -1, and the status
 * and signal getters then report the result. The dmd type that is set decides which parameters
 * tune accepts, and listeners hear changes to status and dmd type.
 */
package com.galnovan.idtv.tuner;

import org.ngb.broadcast.dvb.tuning.TuningParameters;

public interface Tuner {

	public int getStatus();

	public int getSignalStrength();

	public int getSignalQuality();

	public double getSignalBitErrorRate();

	public int getDeviceId();

	public int getCurrentDmdType();

	public boolean setDmdType(int type);

	public boolean isDmdTypeSupported(int type);

	public TuningParameters getTuningParameters();

	public int tune(TuningParameters param, int timeout);

	public void addStatusListener(TunerStatusListener listener);

	public void removeStatusListener(TunerStatusListener listener);

	public void addDmdTypeListener(TunerDmdTypeListener l);

	public void removeDmdTypeListener(TunerDmdTypeListener l);
}
