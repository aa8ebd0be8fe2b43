/*
 * Told a tuner's signal status each time it changes.
 */
package com.galnovan.idtv.tuner;

public interface TunerStatusListener {

	public void OnSignalStatusChanged(Tuner tuner, int status);
}
