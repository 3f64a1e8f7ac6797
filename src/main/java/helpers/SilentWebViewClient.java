package helpers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page the WebView navigates to inside it, instead of handing links to a browser. Load
 * errors show nothing of their own: the screens read the loaded page's text (WebErrorUtils).
 */
public class SilentWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
