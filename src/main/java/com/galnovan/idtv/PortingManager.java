/*
 * Gives static access to the process-wide singletons for the system, AV, descrambler, demux and
 * tuner port managers, each getter returning its implementation's getInstance result.
 * portingLayerInit is the one instance method, and it runs the system's dtvInit.
 */
package com.galnovan.idtv;

import com.galnovan.idtv.av.DtvAvPortManager;
import com.galnovan.idtv.av.DtvAvPortManagerImpl;
import com.galnovan.idtv.des.DesPortManager;
import com.galnovan.idtv.des.DesPortManagerImpl;
import com.galnovan.idtv.dmx.DmxPortManager;
import com.galnovan.idtv.dmx.DmxPortManagerImpl;
import com.galnovan.idtv.system.DtvSystem;
import com.galnovan.idtv.system.DtvSystemImpl;
import com.galnovan.idtv.tuner.TunerPortManager;
import com.galnovan.idtv.tuner.TunerPortManagerImpl;

public class PortingManager {
	
	/**
	 * This is the only initialization step here; the other managers are created lazily by their
	 * own getters, not by this call.
	 */
	public void portingLayerInit(){
		getDtvSystem().dtvInit();
	}

	
	public static DtvSystem getDtvSystem(){
		return DtvSystemImpl.getInstance();
	}
	
	
	
	
	public static DtvAvPortManager getDtvAvManager(){
		return DtvAvPortManagerImpl.getInstance();
	}

	public static DesPortManager getDesManager() {
		return DesPortManagerImpl.getInstance();
	}
	
	public static DmxPortManager getDmxManager(){
		return DmxPortManagerImpl.getInstance();
	}
	
	public static TunerPortManager getTunerPortManager(){
		return TunerPortManagerImpl.getInstance();
	}
}
