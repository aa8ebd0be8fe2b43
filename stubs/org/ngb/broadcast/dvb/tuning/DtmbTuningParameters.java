package org.ngb.broadcast.dvb.tuning;

/**
 * Stand-in: DTMB tuning parameters, delivery system type 12.
 */
public class DtmbTuningParameters extends TuningParameters {
	private int bandwidth;

	public DtmbTuningParameters(int frequency, int bandwidth) {
		super(frequency);
		this.bandwidth = bandwidth;
	}

	public int getDeliverySystemType() {
		return 12;
	}

	public int getBandwidth() {
		return bandwidth;
	}
}
