/*
 * Receives loaded track metadata for an audio item, closes the wait dialog and ends the pending
 * request. It then shows the info dialog with the item's own title and description, plus the
 * artist, album and year from the result.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

final class TrackInfoResultCallback implements TrackInfoLoadCallback {
    final AudioItem item;
    final Podcast_1593100697_3a05d2b5dc activity;

    TrackInfoResultCallback (Podcast_1593100697_3a05d2b5dc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded (TrackInfo trackInfo) {
        this.activity.removeDialog(Podcast_1593100697_3a05d2b5dc.DIALOG_TRACK_INFO_WAIT);
        Podcast_1593100697_3a05d2b5dc.finishTrackInfoRequest (this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result still opens the dialog, with a blank artist, album and year, rather than
        // taking the toast path that TrackInfoFailedRunnable uses.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist =
            this.activity.trackAlbum =
            this.activity.trackYear = "";
        }
        // Shoutcast is always blank on this path, whatever the result holds.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Podcast_1593100697_3a05d2b5dc.applyTrackInfo (this.activity);
        this.activity.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are applied, then the info dialog is shown.
        Podcast_1593100697_3a05d2b5dc.prepareTrackInfoDialog (this.activity);
        this.activity.showDialog(Podcast_1593100697_3a05d2b5dc.DIALOG_TRACK_INFO);
    }
}
