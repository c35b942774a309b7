/*
 * A result callback marking the download of a profile.
 */
package unnamed;

public interface DownloadProfileCallback extends ResultCallback {
}
