/*
 * Starts and ends the DTV system, notifies listeners, and records the system manager's process.
 */
package com.galnovan.idtv.system;

public interface DtvSystem {

	public boolean dtvInit();

	public boolean dtvTerm();

	public boolean dtvForceTerm();

	public boolean registerAsSystemManager();

	public long getSystemManagerPid();

	public boolean registerDtvListener(DtvListener l);
}
