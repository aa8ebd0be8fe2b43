package org.ngb.broadcast.dvb.tuning;

/**
 * Stand-in: DVB-C tuning parameters, delivery system type 1.
 */
public class DvbcTuningParameters extends TuningParameters {
	private int modulation;
	private int symbolRate;

	public DvbcTuningParameters(int frequency, int modulation, int symbolRate) {
		super(frequency);
		this.modulation = modulation;
		this.symbolRate = symbolRate;
	}

	public int getDeliverySystemType() {
		return 1;
	}

	public int getModulation() {
		return modulation;
	}

	public int getSymbolRate() {
		return symbolRate;
	}
}
