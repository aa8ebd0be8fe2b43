package com.galnovan.idtv.system;

/**
 * Hears the DTV system's events: type 1 up, 2 terminated, 3 force-terminated.
 */
public interface DtvListener {

	/**
	 * wparam carries this process's id, as SystemTest checks.
	 */
	public void OnIdtvEvent(int type, int wparam, int lparam);
}
