/*
 * A descrambler on one tuner and pid; setCW takes an odd and an even byte array.
 */
package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;

public interface Descrambler {

	public int getId();

	public int getPid();

	public void setCW(byte[] odd, byte[] even);

	public Tuner getTuner();
}
