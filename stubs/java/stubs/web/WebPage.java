package stubs.web;

import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the WebView's renderer (a renderer is not rebuilt; Robolectric's WebView runs no
 * page), for the stand-in server's pages. What a WebView's renderer does for a page of the stand-in server, which Robolectric's WebView
 * does not run: the page's text for the screen's page-state script, the page's own request to the
 * server, and its call of the screen's "esd" bridge.
 */
public final class WebPage {
    private final WebView view;

    public WebPage(WebView view) {
        this.view = view;
    }

    public String url() {
        return Shadows.shadowOf(view).getLastLoadedUrl();
    }

    /** Answers the screen's last page-state script with the loaded page's text, as the renderer would. */
    public void answerWithPageText() throws Exception {
        // The screen asks for the page state every 0.2 s.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        String html = request("GET", url());
        String text = html.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]+>", " ").trim();
        Shadows.shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The page's script: its request to the server (the URL's query plus {@code extraQuery}), giving the reply. */
    public String post(String extraQuery) throws Exception {
        return request("POST", url() + extraQuery);
    }

    /** The page's script calls the screen's bridge object. */
    public void callBridge(String method, Object... args) throws Exception {
        Object bridge = Shadows.shadowOf(view).getJavascriptInterface("esd");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    private static String request(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
