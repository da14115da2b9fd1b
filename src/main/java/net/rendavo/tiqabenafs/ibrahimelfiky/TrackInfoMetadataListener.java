package net.rendavo.tiqabenafs.ibrahimelfiky;

final class TrackInfoMetadataListener implements StreamInfoLoader.Listener {
    final AudioItem item;
    final PodcastActivity activity;

    TrackInfoMetadataListener (PodcastActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatus (String badHtml, int httpStatus) {
        // Bad HTML is kept only for statuses -3 and -1; every other status is ignored.
        if ((httpStatus == -3) || (httpStatus == -1)) {
            this.activity.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onStreamInfo (StreamInfo streamInfo) {
        this.activity.showTrackInfo (this.item, streamInfo);
    }
}
