/*
 * Swaps the wait dialog for the track info dialog on the given activity, ending the pending track
 * info request first.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * Shows the info dialog with only the item's title and description; artist, album, year and
 * Shoutcast are blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast_1593100697_3a05d2b5dc activity;

    ShowTrackInfoRunnable (Podcast_1593100697_3a05d2b5dc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Podcast_1593100697_3a05d2b5dc.DIALOG_TRACK_INFO_WAIT);
        Podcast_1593100697_3a05d2b5dc.finishTrackInfoRequest (this.activity);
        // The dialog is prepared before the fields are set and applied, the reverse of the order
        // in TrackInfoResultCallback.
        Podcast_1593100697_3a05d2b5dc.prepareTrackInfoDialog (this.activity);
        this.activity.trackTitle = this.item.title;
        // The chained assignment stores the same empty string in all four fields.
        this.activity.trackArtist =
        this.activity.trackAlbum =
        this.activity.trackYear =
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Podcast_1593100697_3a05d2b5dc.applyTrackInfo (this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Podcast_1593100697_3a05d2b5dc.DIALOG_TRACK_INFO);
    }
}
