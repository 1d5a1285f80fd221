/*
 * dsbridge stand-in (no registry serves it): pages call window._dsbridge.call(method, argsJson,
 * callbackName) to reach the @JavascriptInterface methods ("name" or "namespace.name") of objects
 * added with addJavascriptObject. argsJson reaches Java as a JSONObject, JSONArray, plain value or
 * null. A method (Object) returns JSON text at once; a method (Object, CompletionHandler) answers
 * later: complete(value) runs window[callbackName](value) in the page.
 */
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private final Map<String, Object> javascriptObjects = new HashMap<String, Object>();

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    /**
     * A null namespace is the default one, whose methods the page calls by their bare name.
     */
    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public class Bridge {
        /**
         * The page passes the callback name here as a third argument, while the dsbridge library's
         * own bridge takes two strings: the method name, and a JSON text that carries both the
         * argument and the callback id.
         */
        @JavascriptInterface
        public String call(String method, String argsJson, final String callbackName) {
            int dot = method.lastIndexOf('.');
            Object target = javascriptObjects.get(dot < 0 ? "" : method.substring(0, dot));
            String name = method.substring(dot + 1);
            try {
                Object arg = argsJson == null || argsJson.trim().isEmpty() ? null : new JSONTokener(argsJson).nextValue();
                if (arg == JSONObject.NULL) {
                    arg = null;
                }
                if (target != null) {
                    for (Method m : target.getClass().getMethods()) {
                        if (!m.getName().equals(name) || m.getAnnotation(JavascriptInterface.class) == null) {
                            continue;
                        }
                        Class<?>[] types = m.getParameterTypes();
                        if (types.length == 2 && types[1] == CompletionHandler.class) {
                            m.invoke(target, arg, new CompletionHandler<Object>() {
                                @Override
                                public void complete(Object retValue) {
                                    callBack(callbackName, retValue);
                                }
                            });
                            return null;
                        } else if (types.length == 1) {
                            // This returns the bare result as JSON text, whereas the dsbridge
                            // library answers a synchronous call with a JSON object holding a code
                            // field and a data field.
                            return toJs(m.invoke(target, arg));
                        }
                    }
                }
                Log.w("DWebView", "No @JavascriptInterface method " + method);
            } catch (Exception e) {
                Log.e("DWebView", "Bridge call " + method + " failed", e);
            }
            return null;
        }
    }

    private void callBack(String callbackName, Object value) {
        if (callbackName == null || callbackName.isEmpty()) {
            return;
        }
        final String script = "window[" + JSONObject.quote(callbackName) + "](" + toJs(value) + ");";
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private static String toJs(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSONObject.quote(value.toString());
    }
}
