// STAND-IN for the WebView's JavaScript runtime, which Robolectric doesn't have: a shadow of
// android.webkit.WebView that runs the page's script in Rhino. loadDataWithBaseURL takes the
// page's <script src> and asks the WebView's own WebViewClient for it (shouldInterceptRequest),
// so the app's client decides what is served; the objects given to addJavascriptInterface are
// bound by name; evaluateJavascript runs in the same scope. Everything runs on the calling
// (main) thread.
package com.zenvovo.stubs.webview;

import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the page's scripts synchronously in a Rhino scope that each loadDataWithBaseURL rebuilds
 * and binds the interfaces into; evaluateJavascript reuses that scope.
 */
@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    private static final Pattern SCRIPT_SRC = Pattern.compile("<script[^>]*\\ssrc=\"([^\"]+)\"");

    @RealObject
    private WebView realWebView;

    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private ScriptableObject scope;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // Rhino exposes every public method of the object, unlike WebView, which exposes only
        // @JavascriptInterface methods.
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            scope = context.initStandardObjects();
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
            }
            context.evaluateString(scope, "var document = {}; var window = this;", "page", 1, null);
            Matcher script = SCRIPT_SRC.matcher(data);
            while (script.find()) {
                // Src is appended to baseUrl, not URL-resolved; a null response skips the script
                // rather than fetching it, and inline scripts never run.
                String url = baseUrl + script.group(1);
                WebResourceResponse response = getWebViewClient().shouldInterceptRequest(realWebView, url);
                if (response != null && response.getStatusCode() < 400 && response.getData() != null) {
                    context.evaluateString(scope, read(response.getData()), url, 1, null);
                }
            }
        } finally {
            Context.exit();
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (scope == null) {
            return;
        }
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            Object result = context.evaluateString(scope, script, "evaluateJavascript", 1, null);
            if (resultCallback != null) {
                resultCallback.onReceiveValue(result == null || result instanceof Undefined ? "null" : Context.toString(result));
            }
        } finally {
            Context.exit();
        }
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
