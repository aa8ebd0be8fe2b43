/*
 * Registers a listener that records each event type and checks that wparam is this process's pid.
 * The tests then check the event sequence from init, term and force-term. They also check that
 * term on a system already down returns false and sends nothing, and that registering as system
 * manager records this process's pid.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.galnovan.idtv.system.DtvListener;
import com.galnovan.idtv.system.DtvSystem;

public class SystemTest {
	private final ArrayList<Integer> heard = new ArrayList<Integer>();

	private DtvSystem listenedSystem() {
		DtvSystem system = PortingManager.getDtvSystem();
		system.registerDtvListener(new DtvListener() {
			public void OnIdtvEvent(int type, int wparam, int lparam) {
				assertEquals(ProcessHandle.current().pid(), wparam);
				heard.add(type);
			}
		});
		return system;
	}

	@Test
	public void startAndStop() {
		DtvSystem system = listenedSystem();
		assertTrue(system.dtvInit());
		assertTrue(system.dtvTerm());
		assertTrue(system.dtvInit());
		assertTrue(system.dtvForceTerm());
		// The sequence reads up, terminated, up again, force-terminated.
		assertEquals(Arrays.asList(1, 2, 1, 3), heard);
	}

	@Test
	public void portingLayerInit() {
		listenedSystem();
		new PortingManager().portingLayerInit();
		// portingLayerInit brings the system up, which the listener hears as one type-1 event.
		assertEquals(Arrays.asList(1), heard);
	}

	@Test
	public void termWhenNotUp() {
		DtvSystem system = listenedSystem();
		// The force-term first brings the system down whatever earlier tests left, and clearing
		// heard drops any event that call produced.
		system.dtvForceTerm();
		heard.clear();
		assertFalse(system.dtvTerm());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void systemManager() {
		DtvSystem system = PortingManager.getDtvSystem();
		assertTrue(system.registerAsSystemManager());
		assertEquals(ProcessHandle.current().pid(), system.getSystemManagerPid());
	}
}
