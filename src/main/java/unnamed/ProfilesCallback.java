/*
 * Receives a profile lookup's result code with its list of profiles.
 */
package unnamed;

import java.util.List;

public interface ProfilesCallback {
    void onResult(int resultCode, List profiles);
}
