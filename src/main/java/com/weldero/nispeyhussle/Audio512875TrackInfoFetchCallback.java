/*
 * Passes fetched track data for one item to the owner's showTrackInfo. On a fetch error with code
 * -3 or -1 it stores the bad HTML on the owner, and other codes are ignored.
 */
package com.weldero.nispeyhussle;

final class Audio512875TrackInfoFetchCallback implements
		TrackInfoFetchTask.Callback {

	final Audio512875 owner;
	final AudioItem item;

	Audio512875TrackInfoFetchCallback(
		Audio512875 owner, AudioItem item) {
			
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDataLoaded(TrackData data) {
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onFetchError(String badHtml, int errCode) {

		switch (errCode) {
		case -3:			
		case -1:

			// keep the offending html in a member var
			owner.lastBadHtml = badHtml;
			break;
		}
	}
}
