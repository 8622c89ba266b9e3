package com.ralvitro.ardila;

final class PlaylistPrepareListener implements InfoCallback {
	final Audio353246 outer;
	final AudioItem item;
	
	PlaylistPrepareListener(Audio353246 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(final TrackMetadata metadata) {
		// Dialog 3 is closed and the pending fetch cleared before the fields for dialog 2 are
		// filled.
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		
		outer.trackInfoTitle = item.title;
		
		if (metadata != null) {    						
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			 // The file could not be read: the user is told so instead of shown empty fields.
			 new TrackInfoErrorRunnable(outer).run();
			 return;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.prepareAlbumArt();
		
		outer.showingTrackInfo = true;
		
		outer.resetTrackInfoScroll();
		outer.showDialog(2);   						
	}
}
