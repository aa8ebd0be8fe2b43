/*
 * Reads each table through a demux channel that readSection opens and releases itself. Two bit
 * helpers decode the pid and length fields, which main uses to go from the PAT to the PMT to the
 * AV pids. main takes the system, the tuner and the AV handle in that order and gives them back in
 * reverse.
 */
import com.galnovan.idtv.PortingManager;
import com.galnovan.idtv.av.DtvAv;
import com.galnovan.idtv.av.DtvAvPortManager;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerPortManager;

import org.ngb.broadcast.dvb.tuning.DvbcTuningParameters;

/**
 * Starts the porting layer, tunes tuner 0 to a DVB-C frequency, reads the PAT and the PMT that it
 * names, plays the programme's video and audio, and releases what it took.
 */
public class PortingExample {

	/**
	 * Returns the first section on pid, read by a demux channel of its own.
	 */
	private static byte[] readSection(Tuner tuner, int pid) {
		Demux demux = PortingManager.getDmxManager().openDemux(tuner, 0, true, 0);
		// 1024 bytes fits the largest PAT or PMT section: 3 header bytes plus a section_length of
		// at most 1021.
		byte[] section = new byte[1024];
		demux.setPid(pid);
		demux.control(1);
		int length = demux.readData(section);
		demux.release();
		// A read of 0 (no section) or -1 (channel not started, as DemuxTest shows) stops here
		// rather than decoding an empty buffer.
		if (length <= 0)
			throw new IllegalStateException("no section on pid " + pid + "; is TXPORTING_TS set?");
		return section;
	}

	/**
	 * The 13-bit pid is the low 5 bits of byte i followed by byte i+1; for example, bytes 0xE1,
	 * 0x00 give 0x100.
	 */
	private static int pid(byte[] section, int i) {
		return (section[i] & 0x1F) << 8 | section[i + 1] & 0xFF;
	}

	/**
	 * The 12-bit length is the low 4 bits of byte i followed by byte i+1; for example, bytes 0xB0,
	 * 0x17 give 23.
	 */
	private static int length(byte[] section, int i) {
		return (section[i] & 0x0F) << 8 | section[i + 1] & 0xFF;
	}

	public static void main(String[] args) {
		new PortingManager().portingLayerInit();
		TunerPortManager tuners = PortingManager.getTunerPortManager();
		Tuner tuner = tuners.getTuner(0);
		if (!tuners.reserve(tuner))
			throw new IllegalStateException("tuner 0 is reserved");
		tuner.setDmdType(0);
		tuner.tune(new DvbcTuningParameters(474000000, 64, 6875), 1000);
		System.out.println("tuner 0: status " + tuner.getStatus() + ", strength "
				+ tuner.getSignalStrength() + ", quality " + tuner.getSignalQuality()
				+ ", bit error rate " + tuner.getSignalBitErrorRate());

		// In a PAT the first programme's PMT pid is at bytes 10-11, after 8 header bytes and a
		// 2-byte programme number.
		int pmtPid = pid(readSection(tuner, 0), 10);
		byte[] pmt = readSection(tuner, pmtPid);
		int pcrPid = pid(pmt, 8);
		int videoPid = -1, videoType = 0, audioPid = -1, audioType = 0;
		// section_length counts from byte 3, and the last 4 bytes are the CRC, so the loop stops
		// before them; section_length 23 gives end 22.
		int end = 3 + length(pmt, 1) - 4;
		// each stream: type, pid, then its descriptors
		for (int i = 12 + length(pmt, 10); i < end; i += 5 + length(pmt, i + 3)) {
			int type = pmt[i] & 0xFF;
			// Types 0x01, 0x02 and 0x1B are taken as video. Any other type fills the audio slot if
			// it is still empty.
			if ((type == 0x01 || type == 0x02 || type == 0x1B) && videoPid < 0) {
				videoPid = pid(pmt, i + 1);
				videoType = type;
			} else if (audioPid < 0) {
				audioPid = pid(pmt, i + 1);
				audioType = type;
			}
		}
		System.out.println("PMT on pid " + pmtPid + ": video pid " + videoPid + " (type "
				+ videoType + "), audio pid " + audioPid + " (type " + audioType + "), pcr pid "
				+ pcrPid);

		DtvAvPortManager avs = PortingManager.getDtvAvManager();
		DtvAv av = avs.openAv(tuner, 0);
		av.avPlay(videoPid, audioPid, pcrPid, videoType, audioType, null);
		av.avStop();
		avs.close(av);
		tuners.release(tuner);
		PortingManager.getDtvSystem().dtvTerm();
	}
}
