/*
 * Opens descramblers on valid tuners and records each one under the native handle that des_open
 * returns, so validity and close both look objects up by getId. A handle below zero means the open
 * failed; it yields null and nothing is recorded. All public methods synchronize on the singleton.
 */
package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerPortManagerImpl;

import java.util.HashMap;

public class DesPortManagerImpl implements DesPortManager {
	private static DesPortManagerImpl desPortManagerImpl = null;
	private HashMap<Integer, Descrambler> descramblers;
	private DesPortManagerImpl() {
		descramblers = new HashMap<Integer, Descrambler>();
	}

	static {
		System.loadLibrary("txporting");
	}

	public static synchronized DesPortManagerImpl getInstance() {
		if (desPortManagerImpl == null)
			desPortManagerImpl = new DesPortManagerImpl();
		return desPortManagerImpl;
	}

	/**
	 * isValid requires the stored object for this handle to equal the argument, so a different
	 * object reporting the same id is refused.
	 */
	public synchronized boolean close(Descrambler descrambler) {
		if (descrambler == null ||(!this.isValid(descrambler)))
			return false;
		this.des_close(descrambler.getId());
		descramblers.remove(descrambler.getId());
		return true;

	}

	native int des_open(int device_id, int pid, int source_type);

	native int des_close(int handler);

	public synchronized Descrambler openDes(Tuner tuner, int pid,
			int device_type, int source_type) {
		if ((tuner == null) || (!TunerPortManagerImpl.getInstance().isValid(tuner)))
			return null;
		int handler = this.des_open(tuner.getDeviceId(), pid, source_type);
		if (handler < 0)
			return null;
		TxDescramblerImpl txDescrambler = new TxDescramblerImpl();
		txDescrambler.desHandler = handler;
		txDescrambler.pid = pid;
		txDescrambler.tuner = tuner;
		// If native code returns a handle that is still in the map, put replaces the older object,
		// which then fails isValid.
		descramblers.put(handler, txDescrambler);

		return txDescrambler;
		

	}

	public synchronized boolean isValid(Descrambler descrambler) {
		if (descrambler == null)
			return false;
		
		int desHandler = descrambler.getId();
		Descrambler des = descramblers.get(desHandler);
		if (des == null)
			return false;
		
		return des.equals(descrambler);
	}
}
