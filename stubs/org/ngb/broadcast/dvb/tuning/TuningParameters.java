package org.ngb.broadcast.dvb.tuning;

/**
 * Stand-in for the broadcast API's tuning parameters, which no registry serves: only what the
 * porting layer calls. Frequencies are in Hz.
 */
public abstract class TuningParameters {
	private int frequency;

	protected TuningParameters(int frequency) {
		this.frequency = frequency;
	}

	public abstract int getDeliverySystemType();

	public int getFrequency() {
		return frequency;
	}
}
