/*
 * Checks the tuner manager and its tuners on devices 0 and 1 and on new ids 100 to 299. It covers
 * one shared instance per id, reservation held per thread, dmd types with listener callbacks,
 * DVB-C and DTMB tuning, and signal readings after a tune that locks and one that fails. heard is
 * fresh for each test because JUnit builds a new instance.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.ngb.broadcast.dvb.tuning.DtmbTuningParameters;
import org.ngb.broadcast.dvb.tuning.DvbcTuningParameters;

import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerDmdTypeListener;
import com.galnovan.idtv.tuner.TunerPortManager;
import com.galnovan.idtv.tuner.TunerStatusListener;
import com.galnovan.idtv.tuner.TxTunerImpl;

public class TunerTest {
	private final TunerPortManager manager = PortingManager.getTunerPortManager();
	private final ArrayList<Integer> heard = new ArrayList<Integer>();

	/**
	 * Runs reserve on a new thread and joins it before reading the result; the one-element array
	 * carries the result out of the anonymous class.
	 */
	private boolean reserveFromOtherThread(final Tuner tuner) throws InterruptedException {
		final boolean[] reserved = new boolean[1];
		Thread thread = new Thread() {
			public void run() {
				reserved[0] = manager.reserve(tuner);
			}
		};
		thread.start();
		thread.join();
		return reserved[0];
	}

	@Test
	public void tunersAndTheirOwners() throws InterruptedException {
		assertEquals(2, manager.getCount());
		Tuner tuner = manager.getTuner(0);
		assertSame(tuner, manager.getTuner(0));
		assertTrue(manager.isValid(tuner));
		assertTrue(manager.reserve(tuner));
		// The thread that already holds the tuner can reserve it again.
		assertTrue(manager.reserve(tuner));
		// One release frees the tuner for another thread even after two reserves, so reserves are
		// not counted.
		manager.release(tuner);
		assertTrue(reserveFromOtherThread(tuner));
		manager.release(tuner);
	}

	@Test
	public void concurrentCallersShareANewTuner() throws InterruptedException {
		// For each of 200 unused ids, this thread and a second one call getTuner at the same time;
		// both must get the same instance.
		for (int id = 100; id < 300; id++) {
			final int deviceId = id;
			final Tuner[] other = new Tuner[1];
			Thread thread = new Thread() {
				public void run() {
					other[0] = manager.getTuner(deviceId);
				}
			};
			thread.start();
			Tuner tuner = manager.getTuner(deviceId);
			// join makes the other thread's write to other[0] visible here before the comparison.
			thread.join();
			assertSame(tuner, other[0]);
			assertTrue(manager.isValid(tuner));
		}
	}

	@Test
	public void ownershipRefusals() throws InterruptedException {
		// A tuner built directly is not one the manager handed out, so it is neither valid nor
		// reservable.
		Tuner stranger = new TxTunerImpl();
		assertFalse(manager.isValid(stranger));
		assertFalse(manager.reserve(stranger));
		Tuner tuner = manager.getTuner(0);
		assertTrue(manager.reserve(tuner));
		// Another thread cannot reserve a tuner this thread holds; the release afterwards leaves
		// tuner 0 free for later tests.
		assertFalse(reserveFromOtherThread(tuner));
		manager.release(tuner);
	}

	@Test
	public void demodulatorType() {
		Tuner tuner = manager.getTuner(0);
		TunerDmdTypeListener listener = new TunerDmdTypeListener() {
			public void OnDmdTypeChanged(Tuner changed, int type) {
				heard.add(type);
			}
		};
		tuner.addDmdTypeListener(listener);
		assertTrue(tuner.isDmdTypeSupported(3));
		assertTrue(tuner.setDmdType(3));
		assertEquals(3, tuner.getCurrentDmdType());
		// Setting type 0 again leaves tuner 0 as the other tests expect, and the listener hears 3
		// then 0 in order.
		assertTrue(tuner.setDmdType(0));
		tuner.removeDmdTypeListener(listener);
		assertEquals(Arrays.asList(3, 0), heard);
	}

	@Test
	public void demodulatorTypeRules() {
		Tuner tuner = manager.getTuner(0);
		// Set to 0 first so the refused change below is checked against a known type.
		tuner.setDmdType(0);
		assertFalse(tuner.isDmdTypeSupported(1));
		assertFalse(tuner.setDmdType(1));
		assertEquals(0, tuner.getCurrentDmdType());
		Tuner dtmbOnly = manager.getTuner(1);
		// Tuner 1 starts at type 3 and returns -1 for DVB-C parameters, while the tuning test
		// shows it accepts DTMB ones.
		assertEquals(3, dtmbOnly.getCurrentDmdType());
		assertEquals(-1, dtmbOnly.tune(new DvbcTuningParameters(474000000, 64, 6875), 1000));
	}

	@Test
	public void tuning() {
		Tuner tuner = manager.getTuner(0);
		tuner.setDmdType(0);
		assertEquals(0, tuner.tune(new DvbcTuningParameters(474000000, 64, 6875), 1000));
		// After the tune, getTuningParameters gives back DVB-C parameters with the values passed
		// in, so the cast holds.
		DvbcTuningParameters cable = (DvbcTuningParameters) tuner.getTuningParameters();
		assertEquals(474000000, cable.getFrequency());
		assertEquals(64, cable.getModulation());
		assertEquals(6875, cable.getSymbolRate());
		Tuner dtmb = manager.getTuner(1);
		assertEquals(0, dtmb.tune(new DtmbTuningParameters(666000000, 8), 1000));
		DtmbTuningParameters terrestrial = (DtmbTuningParameters) dtmb.getTuningParameters();
		assertEquals(666000000, terrestrial.getFrequency());
		assertEquals(8, terrestrial.getBandwidth());
	}

	@Test
	public void signal() {
		Tuner tuner = manager.getTuner(0);
		// Type 0 is set so the DVB-C tune below locks whatever an earlier test left; the lock then
		// gives status 1, strength 80 and quality 90.
		tuner.setDmdType(0);
		TunerStatusListener listener = new TunerStatusListener() {
			public void OnSignalStatusChanged(Tuner changed, int status) {
				heard.add(status);
			}
		};
		tuner.addStatusListener(listener);
		tuner.tune(new DvbcTuningParameters(474000000, 64, 6875), 1000);
		assertEquals(1, tuner.getStatus());
		assertEquals(80, tuner.getSignalStrength());
		assertEquals(90, tuner.getSignalQuality());
		assertEquals(0.0, tuner.getSignalBitErrorRate(), 0.0);
		// 900000000 Hz fails with -1 and drops the status to 0, so heard ends as 1 then 0.
		assertEquals(-1, tuner.tune(new DvbcTuningParameters(900000000, 64, 6875), 1000));
		assertEquals(0, tuner.getStatus());
		tuner.removeStatusListener(listener);
		assertEquals(Arrays.asList(1, 0), heard);
	}
}
