/*
 * Drives one AV playback handle tied to a tuner. avPlay starts from the video, audio and PCR pids
 * with their stream types, and avStop halts it. The other methods set or read mute, volume, audio
 * mode, picture levels, the video window and output settings. Handles come from
 * DtvAvPortManager.openAv and go back through its close.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;

public interface DtvAv {

	public int getId();

	public void avPlay(int vidPid, int audPid, int pcrPid, int vidType,
			int audType, Object appData);

	public void avSetVideoRect(int rl, int rt, int rw, int rh);

	public void avStop();

	public void avRelease();

	public void avDisableVideo();

	public void avEnableVideo();

	public void avSetMute(boolean flag);

	public void avSetVolume(int vol);

	public void avSetAudioMode(int mode);

	public void avSetVideoStopMode(int mode);

	public void avSetVideoOutputMatchMethod(int mode);

	public void avSetVideoOutputBrightness(int brightness);

	public void avSetVideoOutputContrast(int contrast);

	public void avSetVideoOutputSaturation(int saturation);

	public void avSetVideoOutputStandard(int apiMode, int standard);

	public void avSetVideoOutputTransparency(int transparency);

	public void avShowVideoIframe(byte[] data);

	public void avSetVideoRatioMode(int ratioMode);

	public int[] avGetVideoDisplaySize();

	public int avGetVideoBrightness();

	public int avGetVideoContrast();

	public int avGetVideoSaturation();

	public Tuner getTuner();
}
