/*
 * Builds a web-page screen from a FrameLayout that holds a SwipeRefreshLayout, which wraps a
 * DWebView, and leaves room for a full-screen view on top. onCreateView must run before
 * loadLinkOrContent or the chrome client is used, because both rely on the webView, rootLayout and
 * swipeRefreshLayout it creates. Page navigation feeds the activity's back-button state through
 * the WebViewClient. BaseWebChromeClient swaps a page's full-screen view in over the refresh
 * layout and back out again, and lets a back press close it.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import wendu.dsbridge.DWebView;

/**
 * A screen that is one web page. The fragment itself is the page's JavaScript object, so its
 * @JavascriptInterface methods can be called from the page.
 */
public class BaseWebFragment extends BaseFragment {

    /**
     * Null until onCreateView runs, and recreated each time the view is built.
     */
    public DWebView webView;
    /**
     * Kept in a field so its onBackPressed can be reached after onCreateView has set it.
     */
    public BaseWebChromeClient webChromeClient;

    /**
     * Parent of both the refresh layout and any full-screen view, so the two can replace each
     * other in place.
     */
    protected FrameLayout rootLayout;
    /** Off here; BaseOAuthWebFragment turns it on when its subclass allows refreshing. */
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new FrameLayout(getActivity());
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.setEnabled(false);

        // The fragment is registered as the page's JavaScript object here, before
        // loadLinkOrContent loads anything.
        webView = new DWebView(getActivity());
        webView.addJavascriptObject(this, null);
        // History callbacks can arrive after the fragment has left its activity, hence the null
        // check before reaching it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // The toolbar shows back while the page has history.
                if (getActivity() != null)
                    getBaseActivity().checkBackButtonState();
            }
        });
        webChromeClient = new BaseWebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // The web view sits inside the refresh layout, so hiding that layout also hides the page.
        swipeRefreshLayout.addView(webView);
        rootLayout.addView(swipeRefreshLayout);
        return rootLayout;
    }

    /**
     * Shows a page's link when it has one, else its HTML content (relative links resolve against
     * the server).
     */
    public void loadLinkOrContent(String link, String content) {
        // An empty link counts as none: a link of "" with content set loads the content.
        if (link != null && !link.isEmpty())
            webView.loadUrl(link);
        else
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTML(content), "text/html", "UTF-8", "");
    }

    /**
     * Shows a page's full-screen view (e.g. a playing video) over the page; back closes it first.
     */
    public class BaseWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time: a second request is answered as hidden at once
            // and nothing else changes.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // Added to rootLayout above the refresh layout and filling it, and the page is then
            // hidden so only the full-screen view shows.
            rootLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            swipeRefreshLayout.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            // Guards against a hide with nothing shown, or a second hide, which would otherwise
            // reach a null callback.
            if (customView == null)
                return;
            rootLayout.removeView(customView);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            // The callback is told only after the view is detached and the page shows again;
            // customView is cleared last so onBackPressed finds nothing to close afterwards.
            customViewCallback.onCustomViewHidden();
            customView = null;
        }

        /**
         * @return true when back was used up here (a full-screen view was closed)
         */
        public boolean onBackPressed() {
            // Delegates to onHideCustomView, so closing by back and closing from the page leave
            // the same state.
            if (customView != null) {
                onHideCustomView();
                return true;
            }
            return false;
        }
    }
}
