/*
 * Receives each section a demux delivers, together with the caller's appData.
 */
package com.galnovan.idtv.dmx;

public interface DemuxListener {

	public void OnEvent(Object appData, DemuxEvent event);
}
