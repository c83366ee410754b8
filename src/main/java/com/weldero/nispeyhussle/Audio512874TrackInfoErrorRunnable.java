package com.weldero.nispeyhussle;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio512874TrackInfoErrorRunnable implements Runnable {
	
	final Audio512874 owner;

	Audio512874TrackInfoErrorRunnable(Audio512874 owner) {
			
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
