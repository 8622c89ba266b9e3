package com.ralvitro.ardila;

final class Audio353266PlaylistLoadCallback implements LoadCallback {

	final Audio353266 owner;
	final AudioItem item;

	Audio353266PlaylistLoadCallback(final Audio353266 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata2 metadata) {
		// Hands the loaded metadata to the owner along with the item it was requested for, keeping
		// results matched. Without metadata the status page could not be used, and the error task
		// tells the user.
		if (metadata == null) {
			this.owner.clearPendingTrackInfo();
			new Audio353266TrackInfoErrorTask(this.owner).run();
			return;
		}
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onMetadataError(final String url, final int code) {
		// Only these two error codes keep the failing page
		if (code == MetadataTask.BAD_FIELDS || code == MetadataTask.NOT_A_STATUS_PAGE) {
			this.owner.lastBadUrl = url;
		}
	}
}
