/*
 * Opens a descrambler for one pid on a tuner, checks whether it is still open, and closes it.
 */
package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;

public interface DesPortManager {

	public boolean close(Descrambler descrambler);

	public Descrambler openDes(Tuner tuner, int pid, int device_type,
			int source_type);

	public boolean isValid(Descrambler descrambler);
}
