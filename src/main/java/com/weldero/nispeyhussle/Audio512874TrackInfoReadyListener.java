package com.weldero.nispeyhussle;

/**
 * Fills the owner's track info fields once loading finishes; a null TrackInfo leaves artist, album
 * and year blank.
 */
final class Audio512874TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio512874 owner;
	final AudioItem item;

	Audio512874TrackInfoReadyListener(
		Audio512874 owner, AudioItem item) {
			
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// done loading
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		
		// title always comes from selected item
		owner.trackInfoTitle = item.title;
		
		// set remaining values to passed in values or blank
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album; 
			owner.trackInfoYear = ti.year; 
		} else {
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = ""; 
		}
		
		// description always comes from selected item
		owner.trackInfoShoutcast = ""; // always blank here
		owner.trackInfoDescription = item.description;
		
		// Views are refreshed before showingTrackInfo is set and dialog 2 is shown, so the dialog
		// opens with current values.
		owner.refreshTrackInfoViews();          
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
