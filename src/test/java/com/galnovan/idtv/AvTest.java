/*
 * Exercises the AV handle that PortingManager gives for tuner 0. Each test opens the handle in
 * @Before and closes it in @After, so in playback, which closes it itself, @After closes it a
 * second time. The tests check that picture values read back as set and that an out-of-range
 * brightness is ignored. They also check that a tuner the manager did not hand out gets null,
 * while reopening on tuner 0 gives the handle already open.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galnovan.idtv.av.DtvAv;
import com.galnovan.idtv.av.DtvAvPortManager;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TxTunerImpl;

public class AvTest {
	private final DtvAvPortManager manager = PortingManager.getDtvAvManager();
	/**
	 * JUnit builds a fresh instance for each test, so these lookups run for every test; TunerTest
	 * shows getTuner(0) returns the same object each time.
	 */
	private final Tuner tuner = PortingManager.getTunerPortManager().getTuner(0);
	private DtvAv av;

	@Before
	public void open() {
		av = manager.openAv(tuner, 0);
	}

	@After
	public void close() {
		manager.close(av);
	}

	@Test
	public void playback() {
		assertTrue(manager.isValid(av));
		// Pid 0x101 serves as both the video and the PCR pid; 2 and 3 are the MPEG-2 stream types
		// for MPEG-2 video and MPEG-1 audio.
		av.avPlay(0x101, 0x102, 0x101, 2, 3, null);
		av.avDisableVideo();
		av.avEnableVideo();
		av.avSetVideoRect(0, 0, 720, 576);
		av.avStop();
		manager.close(av);
		assertFalse(manager.isValid(av));
	}

	@Test
	public void audio() {
		// Only that these calls return is checked; nothing reads back mute, volume or audio mode.
		av.avSetMute(true);
		av.avSetVolume(30);
		av.avSetAudioMode(1);
	}

	@Test
	public void pictureAndVideoOutput() {
		av.avSetVideoOutputBrightness(70);
		av.avSetVideoOutputContrast(60);
		av.avSetVideoOutputSaturation(40);
		assertEquals(70, av.avGetVideoBrightness());
		assertEquals(60, av.avGetVideoContrast());
		assertEquals(40, av.avGetVideoSaturation());
		av.avSetVideoOutputStandard(0, 1);
		av.avSetVideoOutputTransparency(20);
		av.avSetVideoStopMode(1);
		av.avSetVideoOutputMatchMethod(1);
		av.avSetVideoRatioMode(1);
		av.avSetVideoRect(0, 0, 720, 576);
		// The display size reported is the 720 by 576 rectangle set on the line before.
		assertArrayEquals(new int[] { 720, 576 }, av.avGetVideoDisplaySize());
		av.avShowVideoIframe(new byte[] { 0, 0, 1, (byte) 0xB3 });
	}

	@Test
	public void openRules() {
		// A tuner built directly, rather than taken from the manager, gets no AV handle.
		assertNull(manager.openAv(new TxTunerImpl(), 0));
		// A second open on tuner 0, while the @Before handle is still open, gives that same
		// handle, not a new one.
		assertSame(av, manager.openAv(tuner, 0));
	}

	@Test
	public void valueOutOfRangeLeavesTheOneSet() {
		av.avSetVideoOutputBrightness(70);
		// 150 is rejected, so the brightness of 70 set just before is still what the getter
		// returns.
		av.avSetVideoOutputBrightness(150);
		assertEquals(70, av.avGetVideoBrightness());
	}
}
