/*
 * Told the new dmd type each time a tuner's type changes.
 */
package com.galnovan.idtv.tuner;

public interface TunerDmdTypeListener {

	public void OnDmdTypeChanged(Tuner tuner, int type);
}
