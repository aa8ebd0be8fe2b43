/*
 * A lazily created singleton that exposes the native txporting system calls through the DtvSystem
 * interface. Init, terminate, force-terminate and system-manager lookups forward directly to
 * static native methods. One listener can be stored, and notifyListener passes events to it.
 */
package com.galnovan.idtv.system;

public class DtvSystemImpl implements DtvSystem {

	static {
		// Runs at class initialization, so the library is loaded before any native method below
		// can be called.
		System.loadLibrary("txporting");
	}
	/**
	 * Lazily created on first call; getInstance is synchronized, so concurrent first calls share
	 * one instance.
	 */
	private static DtvSystemImpl dtvSystemImpl = null;

	public static synchronized DtvSystemImpl getInstance() {

		if (dtvSystemImpl == null) {
			dtvSystemImpl = new DtvSystemImpl();
		}

		return dtvSystemImpl;
	}

	private DtvSystemImpl() {

	}

	@Override
	public boolean dtvInit() {
		return idtvInit();
	}

	static native boolean idtvInit();

	@Override
	public boolean dtvTerm() {
		return idtvTerm();
	}

	static native boolean idtvTerm();

	@Override
	public boolean dtvForceTerm() {
		return idtvForceTerm();
	}

	static native boolean idtvForceTerm();

	@Override
	public boolean registerAsSystemManager() {
		// The pid comes from native code and is handed straight back to registerSystemManager.
		long pid = getCurrentPid();
		return registerSystemManager(pid);
	}

	@Override
	public long getSystemManagerPid() {
		return getResManagerPid();
	}

	private DtvListener listener;
	private Object synclistener = new Object();

	@Override
	public boolean registerDtvListener(DtvListener l) {

		this.listener = l;
		return true;
	}

	/**
	 * The event is delivered under synclistener, so deliveries never overlap. With no listener
	 * registered, the event is dropped.
	 */
	void notifyListener(int type, int wparam, int lparam) {
		synchronized (synclistener) {
			if (listener != null) {
				listener.OnIdtvEvent(type, wparam, lparam);
			}
		}
	}

	static native boolean registerSystemManager(long pid);

	static native long getResManagerPid();

	static native long getCurrentPid();

}
