/*
 * Hands out one shared tuner per device id and tracks which thread has reserved it.
 */
package com.galnovan.idtv.tuner;

public interface TunerPortManager {

	public Tuner getTuner(int deviceId);

	public boolean isValid(Tuner tuner);

	public void release(Tuner tuner);

	public boolean reserve(Tuner tuner);

	public int getCount();
}
