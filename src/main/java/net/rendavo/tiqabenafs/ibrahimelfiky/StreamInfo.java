package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * What a live stream's status page says: listeners, bitrate, the song on air and whether the
 * stream is up.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one instance that means "no stream data"; compare with ==.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the page named no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
