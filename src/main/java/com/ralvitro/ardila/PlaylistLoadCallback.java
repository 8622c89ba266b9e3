package com.ralvitro.ardila;

final class PlaylistLoadCallback implements LoadCallback {

	final Audio353258 owner;
	final AudioItem item;

	PlaylistLoadCallback(final Audio353258 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata2 metadata) {
		// Hands the loaded metadata to the owner together with the item it was requested for, so
		// results stay matched. Without metadata the status page could not be used, and
		// TrackInfoErrorTask tells the user.
		if (metadata == null) {
			this.owner.clearPendingTrackInfo();
			new TrackInfoErrorTask(this.owner).run();
			return;
		}
		this.owner.showStreamMetadata(this.item, metadata);
	}

	@Override
	public final void onMetadataError(final String url, final int code) {
		// Only these two error codes keep the failing page
		if (code == MetadataTask.BAD_FIELDS || code == MetadataTask.NOT_A_STATUS_PAGE) {
			this.owner.lastBadUrl = url;
		}
	}
}
