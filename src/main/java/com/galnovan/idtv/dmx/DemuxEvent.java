package com.galnovan.idtv.dmx;

import org.ngb.broadcast.dvb.tuning.TuningParameters;

/**
 * One section delivered by a demux channel, with the parameters its tuner was tuned to.
 */
public class DemuxEvent {
	private Demux demux;
	private byte[] data;
	private int reason;
	private TuningParameters tuningParameters;

	/**
	 * Keeps the given array and returns it as is, so later writes to it show through getData.
	 */
	public DemuxEvent(Demux demux, byte[] data, int reason,
			TuningParameters tuningParameters) {
		this.demux = demux;
		this.data = data;
		this.reason = reason;
		this.tuningParameters = tuningParameters;
	}

	public Demux getDemux() {
		return demux;
	}

	public byte[] getData() {
		return data;
	}

	public int getReason() {
		return reason;
	}

	public TuningParameters getTuningParameters() {
		return tuningParameters;
	}
}
