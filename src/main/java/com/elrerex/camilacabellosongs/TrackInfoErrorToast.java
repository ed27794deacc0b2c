/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.elrerex.camilacabellosongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	private final Audio566762 owner;

	TrackInfoErrorToast(Audio566762 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
