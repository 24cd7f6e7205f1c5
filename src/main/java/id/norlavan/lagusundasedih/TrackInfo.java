/*
 * A plain holder of three tag strings, any of which stays null until set.
 */
package id.norlavan.lagusundasedih;

/** A file's tags, as the pages' Track*InfoListener helpers read them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
