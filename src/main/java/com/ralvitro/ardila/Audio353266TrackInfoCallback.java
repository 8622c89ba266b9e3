package com.ralvitro.ardila;

final class Audio353266TrackInfoCallback implements InfoCallback {
	final Audio353266 owner;
	final AudioItem item;

	Audio353266TrackInfoCallback(final Audio353266 trackinfo_this, final AudioItem trackinfo_item) {
		this.owner = trackinfo_this;
		this.item = trackinfo_item;
	}

	@Override
	public final void onInfoLoaded(final TrackMetadata info) {
		// Dialog 3 is closed before dialog 2 reopens with the fetched info.
		this.owner.removeDialog(3);

		// Load the new info
		this.owner.updateTrackInfoUiMembers();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog; artist, album and year become empty strings.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		this.owner.prepareAlbumArt();
		this.owner.showingTrackInfo = true;
		this.owner.cleanupTrackInfo();
		this.owner.showDialog(2);
	}

}
