/*
 * Opens AV outputs for tuners and keeps at most one per tuner in a map, so a repeated open for the
 * same tuner returns the stored object without calling native setup again. Validity means
 * membership in that map, and close releases the native side before dropping the entry. All public
 * methods synchronize on the singleton, which looks up the tuner manager once at construction.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerPortManager;
import com.galnovan.idtv.tuner.TunerPortManagerImpl;

import java.util.HashMap;

public class DtvAvPortManagerImpl implements DtvAvPortManager {	
	private static DtvAvPortManagerImpl dtvAvPortManagerImpl=null;
	private TunerPortManager  tunerPortManager;
	private HashMap<Tuner, TxDtvAvImpl> dtvAvs = new HashMap<Tuner,TxDtvAvImpl>();

	static {
		System.loadLibrary("txporting");
	}

	private DtvAvPortManagerImpl() {
		tunerPortManager = TunerPortManagerImpl.getInstance();
	}
	
	public static synchronized DtvAvPortManagerImpl getInstance() {
		if (dtvAvPortManagerImpl == null)
			dtvAvPortManagerImpl = new DtvAvPortManagerImpl();
		return dtvAvPortManagerImpl;
	}
	public synchronized void close(DtvAv dtvAv) {
			if (dtvAv == null||(!dtvAvs.containsValue(dtvAv))){
						return;
			}
			dtvAv.avRelease();
			// Removes by value because the map is keyed by tuner and only the AV object is at hand
			// here.
			dtvAvs.values().remove(dtvAv);
	}

	public synchronized boolean isValid(DtvAv dtvAv) {
		if (dtvAv == null)
			return false;
		if (dtvAvs.size() == 0)
			return false;
		return dtvAvs.containsValue(dtvAv);
	}

	public synchronized DtvAv openAv(Tuner tuner, int sourceType) {
		if(tuner==null||(!this.tunerPortManager.isValid(tuner))){
			System.out.println("in openAv tuner is not valid");
			return null;
		}
		// For a tuner already open, the sourceType of this call is not applied; the first open's
		// setup stands.
		if (dtvAvs.containsKey(tuner)) {
			return dtvAvs.get(tuner);
		}
		int ret = this.av_setup(tuner.getDeviceId(), sourceType);
		if (ret != 0) {
			System.out.println("av _ setup is error!!!");
			return null;
		}
		
		TxDtvAvImpl txDtvAvImpl = new TxDtvAvImpl();
		txDtvAvImpl.tuner = tuner;
		dtvAvs.put(tuner, txDtvAvImpl);
		
		return txDtvAvImpl;
	}
	native int av_setup(int device_id, int source_type);
}
