/*
 * A download result callback marking the deletion of a profile.
 */
package unnamed;

public interface DeleteProfileCallback extends ResultCallback {
}
