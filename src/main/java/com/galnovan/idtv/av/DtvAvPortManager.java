/*
 * Opens AV handles on a tuner, tells whether one is still open, and closes them.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;

public interface DtvAvPortManager {

	public void close(DtvAv dtvAv);

	public boolean isValid(DtvAv dtvAv);

	public DtvAv openAv(Tuner tuner, int sourceType);
}
