/*
 * Represents one tuner device and forwards status, signal and tuning requests to native methods
 * keyed by deviceId. The cached demodulator type decides how tuning parameters are read and which
 * native tune call runs: type 0 pairs with delivery system 1 (DVB-C) and type 3 with delivery
 * system 12 (DTMB). Adding the first status listener switches native listening on, and removing
 * the last switches it off. signalStatusChanged fans a status out to status listeners.
 * Demodulator-type listeners hear only about successful setDmdType calls.
 */
package com.galnovan.idtv.tuner;

import java.util.ArrayList;

import org.ngb.broadcast.dvb.tuning.DtmbTuningParameters;
import org.ngb.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ngb.broadcast.dvb.tuning.TuningParameters;

public class TxTunerImpl implements Tuner {

	protected int deviceId;
	protected boolean reserved;
	/**
	 * Holds the id of the reserving thread, or -1 when free. TunerPortManagerImpl sets it.
	 */
	protected long reservedPid;
	/**
	 * Stays -1 if the two-argument constructor finds no supported type among 0 to 3.
	 */
	protected int dmdtype;

	/**
	 * Leaves deviceId at 0 and makes no native calls, unlike the two-argument constructor.
	 */
	public TxTunerImpl() {
		this.reserved = false;
		this.reservedPid = -1;
		this.dmdtype = -1;
	}

	public int getStatus() {
		return tuner_get_status(this.deviceId);
	}

	public int getSignalStrength() {
		return tuner_get_signal_strength(this.deviceId);
	}

	public int getSignalQuality() {
		return tuner_get_signal_quality(this.deviceId);
	}

	public double getSignalBitErrorRate() {
		return tuner_get_signal_ber(this.deviceId);
	}

	@Override
	public int  getDeviceId() {
		return deviceId;
	}

	static {
		System.loadLibrary("txporting");
	}

	ArrayList<TunerStatusListener> listeners = new ArrayList<TunerStatusListener>();
	ArrayList<TunerDmdTypeListener> dmdlistener = new ArrayList<TunerDmdTypeListener>();

	public int getCurrentDmdType() {
		return dmdtype;
	}

	public synchronized boolean setDmdType(int type) {
		boolean isSupported = tuner_isdmdtype_supported(deviceId, type);
		
		if (isSupported == false) {
			return false;
		}
		
		int ret = tuner_set_dmdtype(deviceId, type);

		if (ret == 0) {
			// dmdtype is updated and listeners notified only once the native set succeeds.
			this.dmdtype = type;
			notifyDmdTypeChanged();
			return true;
		}

		return false;
	}

	public boolean isDmdTypeSupported(int type) {
		return tuner_isdmdtype_supported(deviceId, type);
	}

	public TxTunerImpl(int deviceId, int initialDmdType) {
		this.reserved = false;
		this.reservedPid = -1;
		this.dmdtype = -1;
		this.deviceId = deviceId;

		// Example: if 0 is requested but unsupported, and types 1 and 3 are supported, the loop
		// tries 0, then 1, and stops at 1.
		if (tuner_isdmdtype_supported(this.deviceId, initialDmdType) == false) {

			// fall back to the first demodulator type the device supports
			int[] types = new int[] { 0, 1, 2, 3 };

			for (int i = 0; i < types.length; i++) {

				boolean supported = tuner_isdmdtype_supported(this.deviceId, types[i]);

				if (supported == true) {
					tuner_set_dmdtype(deviceId, types[i]);
					this.dmdtype = types[i];
					break;
				}
			}
		} else {
			tuner_set_dmdtype(deviceId, initialDmdType);
			this.dmdtype = initialDmdType;
		}

	}

	public synchronized TuningParameters getTuningParameters() {
		// Layout filled by native code: [0] demodulator type, [1] frequency, [2] and [3]
		// type-specific values. The native frequency is the Java value divided by 1000, so a
		// native 474000 becomes 474000000 here.
		int params[] = new int[4];
		tuner_get_tune_params(deviceId, params);

		TuningParameters tp = null;

		// Returns null when the native type differs from the cached one, and also when the type is
		// neither 0 nor 3.
		if (this.dmdtype != params[0]) {
			return null;
		}

		switch (dmdtype) {
		case 0:
			tp = new DvbcTuningParameters(params[1]*1000, params[3], params[2]);
			break;
		case 3:
			tp = new DtmbTuningParameters(params[1]*1000, params[2]);
			break;
		}

		return tp;
	}

	public synchronized int tune(TuningParameters param, int timeout) {
		// Returns -1 without a native call when the delivery system doesn't match the cached type,
		// for example DTMB parameters (12) on a type-0 tuner.
		int delivery = param.getDeliverySystemType();

		int ret = -1;
		switch (dmdtype) {
		case 0:
			if (delivery == 1) {
				DvbcTuningParameters cparams = (DvbcTuningParameters) param;
				ret = tuner_tune_c(deviceId,
						cparams.getFrequency() / 1000,
						cparams.getSymbolRate(), cparams.getModulation(), timeout);
			}
			break;
		case 3:
			if (delivery == 12) {
				DtmbTuningParameters dtmb = (DtmbTuningParameters) param;
				ret = tuner_tune_dtmb(deviceId, dtmb.getFrequency() / 1000,
						dtmb.getBandwidth(), timeout);
			}
			break;
		}

		return ret;

	}

	public void addStatusListener(TunerStatusListener listener) {

		synchronized (listeners) {
			// Native listening is enabled only for the first listener, so later additions make no
			// native call.
			if (listeners.size() == 0) {
				tuner_listen(this.deviceId, true);
			}

			listeners.add(listener);
		}

	}

	public void removeStatusListener(TunerStatusListener listener) {

		synchronized (listeners) {
			listeners.remove(listener);
			// This check runs after every removal attempt, so removing a listener from an empty
			// list disables native listening again.
			if (listeners.size() == 0) {
				tuner_listen(this.deviceId, false);
			}
		}
	}

	public void addDmdTypeListener(TunerDmdTypeListener l) {
		synchronized (dmdlistener) {
			dmdlistener.add(l);
		}
	}

	public void removeDmdTypeListener(TunerDmdTypeListener l) {
		synchronized (dmdlistener) {
			dmdlistener.remove(l);
		}
	}

	private void notifyDmdTypeChanged() {
		synchronized (dmdlistener) {
			// This is reached from synchronized setDmdType, so each callback runs while both the
			// tuner lock and the dmdlistener lock are held.
			for (int i = 0; i < dmdlistener.size(); i++) {
				dmdlistener.get(i).OnDmdTypeChanged(this, dmdtype);
			}
		}
	}

	protected void signalStatusChanged(int status) {

		synchronized (listeners) {
			// Delivery happens under the listeners lock, so add and remove calls on other threads
			// wait until every listener has been called.
			for (int i = 0; i < listeners.size(); i++) {
				TunerStatusListener listener = listeners.get(i);
				listener.OnSignalStatusChanged(this, status);
			}
		}

	}

	native int tuner_tune_c(int deviceId, int frequency, int symbolRate,
			int modulation, int timeout);

	native int tuner_tune_dtmb(int deviceId, int frequency, int bandwidth,
			int timeout);

	native int tuner_get_status(int deviceId);

	native int tuner_get_signal_strength(int deviceId);

	native int tuner_get_signal_quality(int deviceId);

	native double tuner_get_signal_ber(int deviceId);

	native void tuner_listen(int deviceId, boolean enable);

	native void tuner_get_tune_params(int deviceId, int[] params);

	native boolean tuner_isdmdtype_supported(int deviceId, int type);
	
	native int tuner_set_dmdtype(int deviceId, int type);

}
