/*
 * Wraps one native AV instance: each av* method forwards its arguments to a matching native call
 * and drops the native int result, except the getters, which return it. The only state is tuner
 * and id, so the order of calls is not enforced here.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;

public class TxDtvAvImpl implements DtvAv {
	static {
		System.loadLibrary("txporting");
	}

	protected int id;
	/**
	 * Assigned by DtvAvPortManagerImpl.openAv, which also uses this tuner as the key for this
	 * object in its map.
	 */
	protected Tuner tuner;

	/**
	 * id is never assigned, so this stays 0.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Forwards the three PIDs and two stream types to av_play; a failing native result is not
	 * reported to the caller.
	 */
	public void avPlay(int vidPid, int audPid, int pcrPid, int vidType,
			int audType, Object appData) {
		this.av_play(vidPid, audPid, pcrPid, vidType, audType);
	}

	public void avSetVideoRect(int rl, int rt, int rw, int rh) {
		video_set_position(rl, rt, rw, rh);

	}

	public void avStop() {
		this.av_stop();
	}

	/**
	 * The manager's close calls this before dropping the object; calling it directly leaves the
	 * manager still counting this object as valid.
	 */
	@Override
	public void avRelease() {
			this.av_release();
	}

	public void avDisableVideo() {
		this.video_disable_output();
	}

	public void avEnableVideo() {
		this.video_enable_output();
	}

	public void avSetMute(boolean flag) {
		this.audio_set_mute(flag);
		
	}

	public void avSetVolume(int vol) {
		this.audio_set_volume(vol);
		
	}

	public void avSetAudioMode(int mode) {
		this.audio_set_mode(mode);	
	}

	public void avSetVideoStopMode(int mode) {
		this.video_set_stop_mode(mode);
	}
	
	public void avSetVideoOutputMatchMethod(int mode) {
		this.video_set_output_match_method(mode);
	}

	public void avSetVideoOutputBrightness(int brightness) {
		this.video_set_output_brightness(brightness);
	}

	public void avSetVideoOutputContrast(int contrast) {
		this.video_set_output_contrast(contrast);
	}
	public void avSetVideoOutputSaturation(int saturation) {
		this.video_set_output_saturation(saturation);
	}

	public void avSetVideoOutputStandard(int apiMode,int standard){
		this.video_set_output_standard(standard);
	}

	public void avSetVideoOutputTransparency(int transparency){
		this.video_set_output_transparency(transparency);
	}

	public void avShowVideoIframe(byte[] data){
		this.video_show_iframe(data);
	}

	public void avSetVideoRatioMode(int ratioMode) {
		this.video_set_ratio_mode(ratioMode);		
	}
	
	/**
	 * The native result is discarded, so the array is returned whatever that call reports, and any
	 * entry it does not write stays 0.
	 */
	public int[] avGetVideoDisplaySize() {
		int [] dsize = new int[2];
		this.video_get_display_size(dsize);
		return dsize;
	}

	/**
	 * These getters return the native value as is, with no separate way to tell a reading from an
	 * error code.
	 */
	public int avGetVideoBrightness() {
		return this.video_get_output_brightness();
	}

	public int avGetVideoContrast() {
		return this.video_get_output_contrast();
	}
	public int avGetVideoSaturation() {
		return this.video_get_output_saturation();
	}
	//native
	native int av_play(int vidPid, int audPid, int pcrPid, int vidType,
			int audType);

	native int av_stop();

	native int video_enable_output();

	native int video_disable_output();

	native int video_set_position(int rl, int rt, int rw, int rh);

	native int av_release();

	native int audio_set_mute(boolean flag);

	native int audio_set_mode(int mode);

	native int audio_set_volume(int vol);
	
	native int video_set_ratio_mode(int ratio);
	
	native int video_get_display_size(int[] dsize);

	native int video_set_output_standard(int standard);

	native int video_set_stop_mode(int mode);

	native int video_set_output_match_method(int mode);

	native int video_set_output_brightness(int brightness);

	native int video_set_output_contrast(int contrast);

	native int video_set_output_saturation(int saturation);

	native int video_set_output_transparency(int transparency);

	native int video_get_output_brightness();

	native int video_get_output_contrast();

	native int video_get_output_saturation();

	native int video_show_iframe(byte[] data);
	public Tuner getTuner() {
		
		return tuner;
	}
}
