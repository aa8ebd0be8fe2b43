/*
 * Holds one native descrambler handle with its PID and tuner, all set by
 * DesPortManagerImpl.openDes; setCW sends the odd and even byte arrays to des_set_key under that
 * handle.
 */
package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;

public class TxDescramblerImpl implements Descrambler{
	static
	{
		System.loadLibrary("txporting");
	}
	
	protected int desHandler;
	protected int pid;
	
	protected  Tuner tuner;
	
	@Override
	public int getId() {
		
		return desHandler;
	}

	public int getPid()
	{
		return pid;
	}
	
	public void setCW(byte[] odd, byte[] even) {
		des_set_key(desHandler, odd, even);

	}
	native int des_set_source(int handle, int source_type);
	native int des_set_key(int handle, byte[] odd, byte[] even);

	public Tuner getTuner() {
		
		return tuner;
	}

	
}
