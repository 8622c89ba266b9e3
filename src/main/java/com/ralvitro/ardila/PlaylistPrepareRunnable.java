/*
 * Fills the track-info fields with just the item's title and description, blanking artist, album,
 * year and stream text. It first closes dialog 3 and clears any pending fetch, then shows dialog
 * 2.
 */
package com.ralvitro.ardila;

final class PlaylistPrepareRunnable implements Runnable {
	final Audio353246 outer;
	final AudioItem item;
							
	PlaylistPrepareRunnable(Audio353246 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		outer.resetTrackInfoScroll();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";					
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareAlbumArt();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
