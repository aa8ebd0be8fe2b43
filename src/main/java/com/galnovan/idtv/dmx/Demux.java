/*
 * One demux channel on a tuner. setPid picks the pid, and control starts or stops the channel.
 * Sections come either through readData into a caller buffer or, once a listener is registered, as
 * DemuxEvents. Filters made by allocFilter narrow which sections pass, and release frees the
 * channel.
 */
package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;

public interface Demux {

	public boolean control(int action);

	public int getStatus();

	public boolean setPid(int pid);

	public boolean setCrcCheck(boolean check);

	public boolean setRepeatMode(int repeatMode);

	public int readData(byte[] data);

	public boolean getInfo(int[] info);

	public boolean attachFilters(DemuxFilter[] filters);

	public boolean attachFilter(DemuxFilter filter);

	public boolean attachFilter(byte[] match, byte[] mask);

	public boolean removeFilters(DemuxFilter[] filters);

	public boolean controlFilter(DemuxFilter filter, int action);

	public boolean registerListener(Object appData, DemuxListener listener);

	public int getId();

	public Tuner getTuner();

	public DemuxFilter allocFilter(byte[] match, byte[] mask);

	public boolean isValid(DemuxFilter demuxFilter);

	public boolean releaseFilter(DemuxFilter demuxFilter);

	public void release();
}
