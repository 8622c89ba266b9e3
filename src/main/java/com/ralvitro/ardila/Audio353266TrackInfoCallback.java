package com.ralvitro.ardila;

final class Audio353266TrackInfoCallback implements InfoCallback {
	final Audio353266 owner;
	final AudioItem item;

	Audio353266TrackInfoCallback(final Audio353266 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackMetadata info) {
		// Dialog 3 is closed before dialog 2 reopens with the fetched info.
		this.owner.removeDialog(3);

		// Load the new info
		this.owner.clearPendingTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null result means the file could not be read: the error task tells the user.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			new Audio353266TrackInfoErrorTask(this.owner).run();
			return;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		this.owner.prepareAlbumArt();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoScroll();
		this.owner.showDialog(2);
	}

}
