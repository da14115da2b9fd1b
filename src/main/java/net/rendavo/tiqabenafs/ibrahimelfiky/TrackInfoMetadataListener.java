package net.rendavo.tiqabenafs.ibrahimelfiky;

final class TrackInfoMetadataListener implements StreamInfoLoader.Listener {
    final AudioItem item;
    final Podcast_1593100697_3a05d2b5dc activity;

    TrackInfoMetadataListener (Podcast_1593100697_3a05d2b5dc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatus (String badStreamUrl, int httpStatus) {
        // The bad stream url is kept only for statuses -3 and -1; every other status is ignored.
        if ((httpStatus == -3) || (httpStatus == -1)) {
            this.activity.lastBadStreamUrl = badStreamUrl;
        }
    }

    @Override
    public final void onStreamInfo (StreamInfo streamInfo) {
        this.activity.showTrackInfo (this.item, streamInfo);
    }
}
