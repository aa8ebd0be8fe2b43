/*
 * Holds a filter's native id with its match and mask bytes and the demux it is attached to.
 * TxDemuxImpl sets id and demuxChannel directly, and id -1 marks a filter that was never allocated
 * or has been released.
 */
package com.galnovan.idtv.dmx;

public class TxDemuxFilterImpl implements DemuxFilter {
	protected int id;
	protected byte[] mask=null;
	protected byte[] match=null;
	protected Demux demuxChannel = null;
	
	public TxDemuxFilterImpl(){
		id = -1;
		mask = null;
		match = null;
		demuxChannel = null;
	}
	
	public TxDemuxFilterImpl (int id, byte[] match, byte[] mask){
		this.id = id;
		this.mask = mask;
		this.match = match;
	}

	public Demux getDemux() {
		return this.demuxChannel;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public byte[] getMask() {
		return this.mask;
	}

	public byte[] getMatch() {
		return this.match;
	}

	public void setMask(byte[] mask) {
		this.mask = mask;
	}

	public void setMatch(byte[] match) {
		this.match = match;
	}
}
