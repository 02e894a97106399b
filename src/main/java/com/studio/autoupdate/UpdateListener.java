package com.studio.autoupdate;

import com.mellelia.eng.alwayshome.client.model.UpdateInfo;

/**
 * Told the outcome of an update check: 2 up to date, 3 forced update, 7 optional update, 6 no
 * answer (info is then null).
 */
public interface UpdateListener {
	void onUpdateReturned(int state, UpdateInfo info);
}
