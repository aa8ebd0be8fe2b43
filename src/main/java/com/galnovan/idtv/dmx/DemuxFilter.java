/*
 * A match and mask byte pair tied to the demux that allocated it.
 */
package com.galnovan.idtv.dmx;

public interface DemuxFilter {

	public Demux getDemux();

	public int getId();

	public byte[] getMask();

	public byte[] getMatch();

	public void setMask(byte[] mask);

	public void setMatch(byte[] match);
}
