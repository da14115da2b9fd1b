package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
