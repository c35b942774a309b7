/*
 * A ResultCallback type for enabling a profile, adding no methods of its own.
 */
package unnamed;

public interface EnableProfileCallback extends ResultCallback {
}
