/*
 * Opens demux channels on a tuner, counts those open on it, and checks that a channel is valid.
 */
package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;

public interface DmxPortManager {

	public int getTotalDemuxInDevice(Tuner tuner);

	public boolean isValid(Demux demux);

	public Demux openDemux(Tuner tuner, int demuxType, boolean checkCrc,
			int repeatMode);
}
