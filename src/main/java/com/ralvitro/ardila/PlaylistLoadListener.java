package com.ralvitro.ardila;

/**
 * Passes one item's metadata result back to the activity.
 */
final class PlaylistLoadListener implements LoadCallback {
	final Audio353246 outer;
	final AudioItem item;
		
	PlaylistLoadListener (Audio353246 activity, AudioItem audioItem) {
		outer = activity;	
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata2 metadata) {
		if (metadata == null) {
			// The status page could not be used: the user is told so instead of shown empty fields.
			outer.clearPendingTrackInfo();
			new TrackInfoErrorRunnable(outer).run();
			return;
		}
		outer.showTrackInfo(item, metadata);		
	}
	
	@Override
	public final void onMetadataError(String errorUrl, int errorCode) {
		// Only codes -1 and -3 record the failing URL; other codes are ignored.
		switch (errorCode) {
		case MetadataTask.BAD_FIELDS : 
		case MetadataTask.NOT_A_STATUS_PAGE : 
			outer.lastBadUrl = errorUrl;
			break;
		}
	}
}
