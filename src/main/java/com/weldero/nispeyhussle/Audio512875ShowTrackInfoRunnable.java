/*
 * Runnable that swaps dialog 3 for dialog 2, fills it with only the item's title and description,
 * and clears the other track fields before refreshing the views.
 */
package com.weldero.nispeyhussle;

final class Audio512875ShowTrackInfoRunnable implements Runnable {
	
	final Audio512875 owner;
	final AudioItem item;

	Audio512875ShowTrackInfoRunnable(
		Audio512875 owner, AudioItem item) {				
			
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.prepareTrackInfoDialog();
		
		// only title and description are set, both from the selected item
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoViews();
   
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
