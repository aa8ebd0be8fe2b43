/*
 * Before each test, @Before sets dmd type 0, tunes tuner 0 to the DVB-C parameters and opens one
 * CRC-checking demux, which @After releases. getTotalDemuxInDevice therefore starts each test at
 * 1. The tests take a channel through setup, start, reading until empty, and stop. They also route
 * a PMT section to a listener through a filter, check channels on a foreign tuner and the device
 * count, and check filter matching and rejection.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ngb.broadcast.dvb.tuning.DvbcTuningParameters;

import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFilter;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.dmx.DmxPortManager;
import com.galnovan.idtv.dmx.TxDemuxFilterImpl;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TxTunerImpl;

/**
 * Reads stubs/sample.ts, which the build names in TXPORTING_TS: a PAT on pid 0 and a PMT on pid
 * 0x100.
 */
public class DemuxTest {
	private final DmxPortManager manager = PortingManager.getDmxManager();
	private final Tuner tuner = PortingManager.getTunerPortManager().getTuner(0);
	private Demux demux;

	@Before
	public void open() {
		tuner.setDmdType(0);
		tuner.tune(new DvbcTuningParameters(474000000, 64, 6875), 1000);
		demux = manager.openDemux(tuner, 0, true, 0);
	}

	@After
	public void release() {
		demux.release();
	}

	@Test
	public void demuxChannel() {
		assertTrue(manager.isValid(demux));
		// Only the @Before channel is open on tuner 0 at this point.
		assertEquals(1, manager.getTotalDemuxInDevice(tuner));
		assertTrue(demux.setPid(0));
		assertTrue(demux.setCrcCheck(false));
		assertTrue(demux.setRepeatMode(1));
		int[] info = new int[4];
		assertTrue(demux.getInfo(info));
		assertArrayEquals(new int[] { 0, 0, 1, 0 }, info);
		// A read before control(1) starts the channel gives -1, unlike the 0 a started but empty
		// channel gives.
		assertEquals(-1, demux.readData(new byte[188]));
		assertTrue(demux.control(1));
		assertEquals(1, demux.getStatus());
		byte[] pat = new byte[188];
		// 16 bytes is 3 header bytes plus a section_length of 13: 5 fixed bytes, one 4-byte
		// programme entry and the 4-byte CRC.
		assertEquals(16, demux.readData(pat));
		assertEquals(0, pat[0]);
		// This is the same 13-bit pid decode as PortingExample.pid, applied to the first programme
		// entry.
		assertEquals(0x100, (pat[10] & 0x1F) << 8 | pat[11] & 0xFF);
		// After the one PAT section has been read, a started channel returns 0, not -1.
		assertEquals(0, demux.readData(pat));
		assertTrue(demux.control(0));
		assertEquals(0, demux.getStatus());
	}

	@Test
	public void sectionFilters() {
		final ArrayList<DemuxEvent> events = new ArrayList<DemuxEvent>();
		demux.setPid(0x100);
		// Match 2 under mask 0xFF on the first byte passes only sections with table id 2, the PMT.
		DemuxFilter pmt = demux.allocFilter(new byte[] { 2 }, new byte[] { (byte) 0xFF });
		assertTrue(demux.isValid(pmt));
		assertTrue(demux.attachFilters(new DemuxFilter[] { pmt }));
		// Action 0 turns the filter off, so after the channel starts the PMT is held back and
		// readData gets 0; action 1 then turns it back on.
		assertTrue(demux.controlFilter(pmt, 0));
		demux.control(1);
		assertEquals(0, demux.readData(new byte[188]));
		assertTrue(demux.controlFilter(pmt, 1));
		assertTrue(demux.registerListener(null, new DemuxListener() {
			public void OnEvent(Object appData, DemuxEvent event) {
				events.add(event);
			}
		}));
		// events is checked right after this call with no wait, so the listener must be called
		// before control(1) returns.
		demux.control(1);
		assertEquals(1, events.size());
		assertEquals(2, events.get(0).getData()[0]);
		// The event carries the parameters of the tune done in @Before.
		assertEquals(474000000, events.get(0).getTuningParameters().getFrequency());
		assertTrue(demux.releaseFilter(pmt));
		assertFalse(demux.isValid(pmt));
	}

	@Test
	public void channelRules() {
		// openDemux on a tuner built directly, not taken from the manager, yields nothing the
		// manager accepts as valid.
		Demux stray = manager.openDemux(new TxTunerImpl(), 0, false, 0);
		assertFalse(manager.isValid(stray));
		// A second channel on the same tuner raises the count to 2, and releasing it brings the
		// count back to 1, the @Before channel.
		Demux second = manager.openDemux(tuner, 0, false, 0);
		assertEquals(2, manager.getTotalDemuxInDevice(tuner));
		second.release();
		assertFalse(manager.isValid(second));
		assertEquals(1, manager.getTotalDemuxInDevice(tuner));
	}

	@Test
	public void filterRules() {
		demux.setPid(0);
		// Only sections with table id 2 pass this filter, so the PAT on pid 0 is dropped and the
		// started channel's read returns 0.
		assertTrue(demux.attachFilter(new byte[] { 2 }, new byte[] { (byte) 0xFF }));
		demux.control(1);
		assertEquals(0, demux.readData(new byte[188]));
		DemuxFilter pat = demux.allocFilter(new byte[] { 0 }, new byte[] { (byte) 0xFF });
		// attachFilters returns false when one filter in the array was not allocated by this
		// demux; removeFilters still accepts pat afterwards.
		assertFalse(demux.attachFilters(new DemuxFilter[] { pat, new TxDemuxFilterImpl() }));
		assertTrue(demux.removeFilters(new DemuxFilter[] { pat }));
	}
}
