/*
 * Opens a descrambler on pid 0x101 of tuner 0 and gives it an odd and an even CW array. The test
 * checks that close succeeds once and then refuses the closed handle. Separately, it checks that
 * openDes on device 5 gives null.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galnovan.idtv.des.DesPortManager;
import com.galnovan.idtv.des.Descrambler;
import com.galnovan.idtv.tuner.TunerPortManager;

public class DescramblerTest {
	private final DesPortManager manager = PortingManager.getDesManager();
	private final TunerPortManager tuners = PortingManager.getTunerPortManager();

	@Test
	public void descrambling() {
		Descrambler des = manager.openDes(tuners.getTuner(0), 0x101, 0, 0);
		assertTrue(manager.isValid(des));
		des.setCW(new byte[8], new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		assertTrue(manager.close(des));
		assertFalse(manager.isValid(des));
		assertFalse(manager.close(des));
	}

	@Test
	public void openOnADeviceThatFails() {
		assertNull(manager.openDes(tuners.getTuner(5), 0x101, 0, 0));
	}
}
