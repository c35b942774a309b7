package unnamed;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvelia.Launcher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApnProviderStandIn;
import standin.EuiccStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The eSIM web activity on a device with an enabled eUICC, and the page's view of it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected EsimWebActivity activity;
    protected WebView webView;
    protected AndroidJsInterface page;

    @Before
    public void device() {
        EsimManager.instance = null;
        EuiccStandIn.install(app);
        ApnProviderStandIn.install();
        open();
    }

    protected void open(String... extras) {
        Intent intent = new Intent(app, EsimWebActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity = Robolectric.buildActivity(EsimWebActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (AndroidJsInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Makes the page's call, lets the app's threads finish, and checks the script the page got back. */
    protected void expect(String script, Runnable call) throws InterruptedException {
        webView.evaluateJavascript(null, null); // forgets the last script
        call.run();
        Launcher.settle(false);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
