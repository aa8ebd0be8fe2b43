/*
 * Caches one TxTunerImpl per device id and arbitrates tuner reservation through native calls.
 * getTuner creates and stores a tuner on first request, so later calls for that id return the same
 * object. isValid, reserve and release accept only that cached object, compared with equals.
 * reserve and release change the tuner's reserved flag and owner only when their native call
 * returns 0.
 */
package com.galnovan.idtv.tuner;

import java.util.HashMap;

public class TunerPortManagerImpl implements TunerPortManager {
	static {
		System.loadLibrary("txporting");
	}
	private static TunerPortManagerImpl tunerPortManagerImpl = null;
	private HashMap<Integer, Tuner> tuners = new HashMap<Integer, Tuner>();

	private TunerPortManagerImpl() {

	}

	public static synchronized TunerPortManagerImpl getInstance() {

		if (tunerPortManagerImpl == null) {
			tunerPortManagerImpl = new TunerPortManagerImpl();
		}

		return tunerPortManagerImpl;
	}

	public synchronized Tuner getTuner(int deviceId) {

		Tuner tunerTmp = this.tuners.get(deviceId);
		if (tunerTmp == null) {

			// A new tuner first asks for demodulator type 0. Its constructor picks another
			// supported type if 0 is rejected.
			TxTunerImpl tuner = new TxTunerImpl(deviceId, 0);

			tuner.deviceId = deviceId;
			synchronized (this) {
				this.tuners.put(deviceId, tuner);
			}
			return tuner;

		} else {
			return tunerTmp;
		}
	}

	@Override
	public boolean isValid(Tuner tuner) {
		if (tuner == null) {
			System.out.println("tuner is null!!! is not valid");
			return false;
		} else {
			int id = tuner.getDeviceId();

			Tuner tunerTmp = null;
			synchronized (this) {
				tunerTmp = tuners.get(id);
			}
			if (tunerTmp == null) {
				System.out.println("no contains this tuner! is not valid");
				return false;
			} else {
				if (tunerTmp.equals(tuner) == false) {
					System.out
							.println("tuner is not contained in manager, is not valid");
				}
				return tunerTmp.equals(tuner);

			}
		}
	}

	@Override
	public synchronized void release(Tuner tuner) {
		if (tuner == null) {
			return;
		}

		int id = tuner.getDeviceId();

		Tuner tunerTmp = null;
		synchronized (this) {
			tunerTmp = tuners.get(id);
		}

		// A different Tuner object with the same id is ignored here. A nonzero native result
		// leaves the tuner marked reserved.
		if (tunerTmp != null && tunerTmp.equals(tuner)) {

			int ret = tuner_release(id);
			if (ret == 0) {
				TxTunerImpl txTunerImpl = (TxTunerImpl) tuner;
				txTunerImpl.reserved = false;
				txTunerImpl.reservedPid = -1;
			}
		}
	}

	@Override
	public synchronized boolean reserve(Tuner tuner) {
		if (tuner == null) {
			return false;
		}

		int id = tuner.getDeviceId();
		Tuner tunerTmp = tuners.get(id);

		if (tunerTmp != null && tunerTmp.equals(tuner)) {

			TxTunerImpl txTunerImpl = (TxTunerImpl) tuner;
			// The owner is recorded as the calling thread's id. A repeated reserve from that
			// thread returns true without a native call, while any other thread is refused until
			// release.
			long pid = Thread.currentThread().getId();

			if (txTunerImpl.reserved == false) {
				int ret = tuner_reserve(id);

				if (ret == 0) {

					txTunerImpl.reserved = true;
					txTunerImpl.reservedPid = pid;

				} else {
					return false;
				}
			} else {
				if (txTunerImpl.reservedPid != pid) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public int getCount() {
		// Reports the native device count, which is independent of how many tuners the map has
		// cached.
		return tuner_get_count();
	}

	native int tuner_get_count();

	native int tuner_reserve(int deviceId);

	native int tuner_release(int deviceId);

}
