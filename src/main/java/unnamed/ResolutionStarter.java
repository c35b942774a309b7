package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Starts the resolution an eUICC error asks for (for example the user's consent) from a
 * see-through activity of its own, and hands the resolution's outcome to the callback.
 */
public final class ResolutionStarter extends Activity {
    private static volatile ResolutionResultCallback pending;

    public static void start(Activity activity, IntentSender resolution, Intent fillInIntent, ResolutionResultCallback callback) {
        pending = callback;
        activity.startActivity(new Intent(activity, ResolutionStarter.class)
                .putExtra("resolution", resolution)
                .putExtra("fillIn", fillInIntent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startIntentSenderForResult(getIntent().getParcelableExtra("resolution"), 1,
                    getIntent().getParcelableExtra("fillIn"), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            EsimLogger.error("ResolutionStarter", "startIntentSenderForResult", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResolutionResultCallback callback = pending;
        pending = null;
        if (callback != null) {
            callback.onResult(resultCode);
        }
        finish();
    }
}
