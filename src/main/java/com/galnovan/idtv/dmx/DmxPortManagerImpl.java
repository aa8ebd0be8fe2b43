/*
 * Allocates native demux channels and groups them in lists keyed by the tuner's device id.
 * openDemux always returns a TxDemuxImpl, with id -1 when the tuner is invalid or allocation
 * fails, and only channels that were allocated are recorded. Counts and validity read the recorded
 * lists and skip channels whose id has since turned negative.
 */
package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerPortManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out demux channels and records them by device id; closing goes through each channel's
 * release, after which a recorded channel is no longer valid nor counted.
 */
public class DmxPortManagerImpl implements DmxPortManager {
	private static DmxPortManager dmxPortManager = null;



	private  HashMap <Integer,ArrayList<Demux>> demuxChannels= new  HashMap<Integer,ArrayList<Demux>>();

	static {
		System.loadLibrary("txporting");
	}
	private DmxPortManagerImpl() {
	}
	
	public static synchronized DmxPortManager getInstance(){
		if (dmxPortManager == null)
			dmxPortManager = new DmxPortManagerImpl();
		return dmxPortManager; 
	}
	
    native int demuxAlloc(int deviceId, int demuxType, boolean checkCrc, int repeatMode);
	
	public synchronized int getTotalDemuxInDevice(Tuner tuner) {
		int total = 0;
		// Example: a device with three recorded channels, one of them released, gives 2.
		ArrayList<Demux> channels = demuxChannels.get(tuner.getDeviceId());
		for (int i = 0; channels != null && i < channels.size(); i++)
			if (channels.get(i).getId() >= 0)
				total++;
		return total;
	}

	public synchronized boolean isValid(Demux demux) {
		if (demux == null || demux.getId() < 0)
			return false;
		ArrayList<Demux> channels = demuxChannels.get(demux.getTuner().getDeviceId());
		return channels != null && channels.contains(demux);
	}

	/**
	 * The method as a whole is not synchronized: the native allocation runs outside the lock, and
	 * only the map update at the end is guarded.
	 */
	public Demux openDemux(Tuner tuner, int demuxType, boolean checkCrc, int repeatMode) {
				
		TxDemuxImpl channel = new TxDemuxImpl();
		if (tuner==null||(!TunerPortManagerImpl.getInstance().isValid(tuner))){
			return channel;
		}
	
		
		int id = this.demuxAlloc(tuner.getDeviceId(), demuxType, checkCrc, repeatMode);
		    			
		if (id < 0) {
			return channel;
			}
		

		channel.dmxId.set(id);
		channel.checkCrc = checkCrc;
		channel.pid = demuxType;
		channel.repeatMode = repeatMode;     
		
		channel.tuner = tuner;
		synchronized (this) {
			if (!demuxChannels.containsKey(tuner.getDeviceId()))
				demuxChannels.put(tuner.getDeviceId(), new ArrayList<Demux>());
			demuxChannels.get(tuner.getDeviceId()).add(channel);
		}
		
		return  channel;
	}

}
