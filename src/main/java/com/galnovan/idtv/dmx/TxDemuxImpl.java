/*
 * Wraps one native demux channel id, held atomically so release can clear it once while other
 * calls read it. Each operation first returns a failure value when the id is negative, then passes
 * the id to a native call and maps 0 to true. Filters go through allocFilter, then attachFilter,
 * then removeFilters or releaseFilter, and demuxFilters records those allocated here.
 * registerListener stores the callback that dataEvent invokes.
 */
package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TxDemuxImpl implements Demux {
	
	
	
	static
	{
		System.loadLibrary("txporting");
	}
	
	/**
	 * Starts at -1; openDemux sets it once allocation succeeds, and release swaps it back to -1.
	 */
	protected AtomicInteger dmxId;
	protected int pid;
	protected boolean checkCrc;
	protected int repeatMode;
	protected Tuner tuner;
	private ArrayList<DemuxFilter> demuxFilters;
	private DemuxListener listener;
	private Object listenerAppData;
	
	public TxDemuxImpl (){
		dmxId = new AtomicInteger(-1);
		pid = -1;
		checkCrc = false;
		repeatMode = 0;
		listener = null;
		demuxFilters = new ArrayList<DemuxFilter>(); 
	}
	
	public boolean control(int action) {
		if (dmxId.get() < 0)
			return false;
		int ret = demuxControl(dmxId.get(), action);
		return (ret == 0) ? true : false;
	}

	public int getStatus() {
		if (dmxId.get() < 0)
			return -1;
		return demuxGetStatus(dmxId.get());
	}


	/**
	 * The field is updated before the native call, so it keeps the new value even when demuxSetPid
	 * fails; the other setters follow the same order.
	 */
	public boolean setPid(int pid) {
		if (dmxId.get() < 0)
			return false;
		this.pid = pid;
		int ret = demuxSetPid(dmxId.get(), pid);
		return (ret == 0) ? true : false;
	}


	public boolean setCrcCheck(boolean check) {
		if (dmxId.get() < 0)
			return false;
		checkCrc = check;
		int ret = demuxSetCrcCheck(dmxId.get(), check);
		return (ret == 0) ? true : false;
	}

	public boolean setRepeatMode(int repeatMode) {
		if (dmxId.get() < 0)
			return false;
		this.repeatMode = repeatMode;
		int ret = demuxSetRepeatMode(dmxId.get(), repeatMode);
		return (ret == 0) ? true : false;
	}

	/**
	 * Returns -1 without touching data when the channel is not allocated; otherwise returns the
	 * native result.
	 */
	public int readData(byte[] data) {
		if (dmxId.get() < 0)
			return -1;
		return demuxReadData(dmxId.get(), data);
	}

	public boolean getInfo(int[] info) {
		if (dmxId.get() < 0)
			return false;
		int ret = demuxGetInfo(dmxId.get(), info);
		return (ret == 0) ? true : false;
	}

	public boolean attachFilters(DemuxFilter[] filters) {
		if (dmxId.get() < 0)
			return false;
		int ret = -1;
		if (filters == null)
			return false;
		int length = filters.length;
		// Stops at the first filter that does not attach; filters before it stay attached.
		for (int i = 0; i < length; i++) {
			ret = attachFilter(filters[i]) ? 0 : -1;
			if (ret != 0)
				break;
		}
		return ret == 0 ? true : false;

	}
	
	
	
	public synchronized  boolean attachFilter(DemuxFilter filter) {
		if (dmxId.get()< 0)
			return false;
		
		if(filter==null||filter.getId()<0)
			return false; 
		 // only filters allocated through this demux can be attached
		 if(!demuxFilters.contains(filter))
			 return false;
		 
		// The native attach runs before the filter is linked back to this channel, so a native
		// failure leaves demuxChannel unchanged.
		int ret = this.demuxAddFilter(dmxId.get(), filter.getId());
		if(ret!=0)
			return false;
		if (!demuxFilters.contains(filter))
			demuxFilters.add(filter);
		TxDemuxFilterImpl demuxFilterImpl = (TxDemuxFilterImpl) filter;
		demuxFilterImpl.demuxChannel = this;
		return true;	
	}
	
	/**
	 * On failure allocFilter returns a filter with id -1 rather than null, and attachFilter
	 * refuses it; a filter that was allocated but then refused by the native add stays listed
	 * until releaseFilter frees it.
	 */
	public boolean attachFilter (byte[] match, byte[] mask) {
		if (dmxId.get() < 0)
			return false;
		DemuxFilter filter =  this.allocFilter(match, mask);
		if(filter==null)
			return false;
		return this.attachFilter(filter);
		
	}
	public synchronized boolean removeFilters(DemuxFilter[] filters) {
		if (dmxId.get() < 0)
			return false;
		int ret = -1;
		if (filters == null)
			return false;
		int length = filters.length;
		// Example: with three filters where the second fails native removal, the first is
		// detached, the loop stops, the third is left untouched, and the result is false.
		for (int i = 0; i < length; i++) {
			TxDemuxFilterImpl demuxFilter_temp = (TxDemuxFilterImpl) filters[i];
			ret = this.demuxRemoveFilter(dmxId.get(), demuxFilter_temp.id);
			if(ret!=0) 
				break;
			demuxFilters.remove(filters[i]);
			demuxFilter_temp.demuxChannel = null;
		}
		return ret==0?true:false;

	}
	public boolean controlFilter(DemuxFilter filter, int action) { 
		if (dmxId.get() < 0)
			return false;
		if (filter==null||filter.getId() < 0)
			return false;
		int ret = this.demuxControlFilter(((TxDemuxFilterImpl) filter ).id,
				action);
		return ret == 0 ? true : false;
	}

	/**
	 * The listener fields are set before native registration, and the native result is not
	 * checked, so this returns true whenever the id is valid.
	 */
	public boolean registerListener(Object appData, DemuxListener listener) {
		if (dmxId.get() < 0)
			return false;
		this.listener = listener;
		this.listenerAppData = appData;
		this.demuxRegisterListener(dmxId.get());
		return true;
	}



	/**
	 * Wraps the data and reason, together with this channel and the tuner's tuning parameters,
	 * into a DemuxEvent and passes it with the stored appData to the registered listener.
	 */
	protected void dataEvent(byte[]data,int reason){
		System.out.println("in java dataEvent!! data ready!!!!!!!");
		
		DemuxEvent event = new DemuxEvent(this, data,reason,this.tuner.getTuningParameters());

		listener.OnEvent(listenerAppData, event);
	}


	public int getId() {
		return dmxId.get();
	}

	
	
	public Tuner getTuner() {
		
		return tuner;
	}
	

	
	/**
	 * An unallocated channel or a failed allocation still returns a filter, with id -1, and does
	 * not record it.
	 */
	public DemuxFilter allocFilter(byte[] match, byte[] mask) {
		TxDemuxFilterImpl txDmxFilterImpl = new TxDemuxFilterImpl(-1,match,mask);
		
		if(dmxId.get()<0)
			return txDmxFilterImpl;
		
		int ret = demuxFilterAlloc( match, mask);
		if (ret < 0) {
			return txDmxFilterImpl;
		}
		
		txDmxFilterImpl.id = ret;
		synchronized(this){
			demuxFilters.add(txDmxFilterImpl);
		}		
		return txDmxFilterImpl;
	}

	public boolean isValid(DemuxFilter demuxFilter) {
		if (demuxFilter == null)
			return false;
		return demuxFilters.contains(demuxFilter);
	}

	public synchronized boolean releaseFilter(DemuxFilter demuxFilter) {
		if (dmxId.get() < 0)
			return false;
		if (demuxFilter == null)
			return false;
		if (!demuxFilters.contains(demuxFilter))
			return false;
		
		TxDemuxFilterImpl txDemuxFilter=(TxDemuxFilterImpl)demuxFilter;
		// The native free result is ignored; once past the checks, the filter is always unlisted
		// and reset to id -1 with no channel.
		this.demuxFilterFree(demuxFilter.getId());
		demuxFilters.remove(demuxFilter);
		txDemuxFilter.id = -1;
		txDemuxFilter.demuxChannel = null;
		return true;
	}
		
	public void release(){
		// getAndSet lets only the first call see a non-negative id and free it; any later or
		// concurrent call returns early.
		int dmx_temp = dmxId.getAndSet(-1);
		if (dmx_temp < 0)
			return;
		System.out.println("release demx::::::::::::::::::::::::::::::::::::::::" + dmx_temp);
		demuxFree(dmx_temp);
	}

	native int demuxFree(int id);

	native int demuxControl(int id, int action);

	native int demuxGetStatus(int id);

	native int demuxSetPid(int id, int pid);

	native int demuxSetCrcCheck(int id, boolean check);

	native int demuxSetRepeatMode(int id, int mode);

	native int demuxReadData(int id, byte[] buf);

	native int demuxGetInfo(int id, int[] data);

	native int demuxFilterAlloc(byte[] match, byte[] mask);

	native int demuxFilterFree(int filterId);

	native int demuxAddFilter(int id, int filterId);

	native int demuxRemoveFilter(int id, int filterId);

	native int demuxControlFilter(int filterId, int action);

	native int demuxRegisterListener(int id);
	
	
}
