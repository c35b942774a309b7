package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The eSIM web screen: shows the page given by the launch extra "url", with AndroidJsInterface
 * added as "Android" and fed the launch info extras.
 */
public final class EsimWebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        AndroidJsInterface jsInterface = new AndroidJsInterface(this, webView);
        jsInterface.setInfo(intent.getStringExtra("deeplink"), intent.getStringExtra("udid"),
                intent.getStringExtra("language"), intent.getStringExtra("currency"),
                intent.getStringExtra("loginHint"), intent.getStringExtra("memberKey"));
        webView.addJavascriptInterface(jsInterface, "Android");
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
