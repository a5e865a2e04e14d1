/*
 * Shows one URL in a WebView, with file access and mixed content blocked, a progress bar, and a
 * Referer header built from the global domain. newInstance puts the URL and title into the
 * arguments; onCreate reads them; onActivityCreated configures the WebView and loads the page. The
 * chrome client swaps the WebView out for a full-screen custom view and back again. The nested
 * client drives the progress bar and the error placeholder. Back presses walk the WebView history
 * before leaving the fragment.
 */
package com.soldenor.mlplayer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.soldenor.wdxuexi.R;

import java.util.HashMap;
import java.util.Map;

public class CMSimpleUrlLoaderFragment extends BaseFragment {
    private WebView webview = null;
    private String sUrl = null;
    String sTitle = null;
    private ProgressBar proOpenWeb = null;

    /**
     * Holds the full-screen view and its callback between the show and hide events.
     */
    private WebChromeClient mChromeClient = new WebChromeClient() {
        private View myView = null;
        private CustomViewCallback myCallback = null;

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a custom view is already showing, the stored callback is told it is hidden, and
            // the new view is not shown.
            if (this.myCallback != null) {
                this.myCallback.onCustomViewHidden();
                this.myCallback = null;
            } else {
                // Puts the custom view in the WebView's place within the same parent;
                // onHideCustomView reverses this.
                ViewGroup parent = (ViewGroup)webview.getParent();
                parent.removeView(webview);
                parent.addView(view);
                this.myView = view;
                this.myCallback = callback;
                mChromeClient = this;
            }

        }

        public void onProgressChanged(WebView view, int newProgress) {
            proOpenWeb.setProgress(newProgress);
            // At 100 percent the bar is hidden; onPageStarted shows it again for the next load.
            if (newProgress == 100) {
                proOpenWeb.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);

        }

        public void onHideCustomView() {
            // Tells the WebView the custom view is gone, then puts the WebView back into the
            // parent that held the custom view.
            if (this.myView != null) {
                if (this.myCallback != null) {
                    this.myCallback.onCustomViewHidden();
                    this.myCallback = null;
                }

                ViewGroup parent = (ViewGroup)this.myView.getParent();
                parent.removeView(this.myView);
                parent.addView(webview);
                this.myView = null;
            }

        }
    };

    public CMSimpleUrlLoaderFragment() {
    }

    /**
     * Passes the values through arguments so they survive when the fragment is recreated.
     */
    public static CMSimpleUrlLoaderFragment newInstance(String url, String title) {
        CMSimpleUrlLoaderFragment fragment = new CMSimpleUrlLoaderFragment();
        Bundle args = new Bundle();
        args.putString("sUrl", url);
        args.putString("sTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and loadUrl then receives null.
        if (this.getArguments() != null) {
            this.sUrl = this.getArguments().getString("sUrl");
            this.sTitle = this.getArguments().getString("sTitle");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_common_url_loader, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setLeftBack();
        this.setTitle(this.sTitle);
        // The WebView is looked up through the activity's view tree, while the progress bar is
        // looked up in this fragment's own view.
        this.webview = this.getActivity().findViewById(R.id.webview);
        this.proOpenWeb = this.getView().findViewById(R.id.progressBar);
        // Consuming long clicks suppresses the WebView's text-selection and context menu.
        this.webview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        WebSettings wsettings = this.webview.getSettings();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The mixed-content setting exists only from API 21, so the call is guarded.
            wsettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Blocks file scheme access and cross-origin access from file URLs.
        wsettings.setAllowFileAccess(false);
        wsettings.setAllowFileAccessFromFileURLs(false);
        wsettings.setAllowUniversalAccessFromFileURLs(false);

        wsettings.setSavePassword(false);
        wsettings.setDomStorageEnabled(true);
        wsettings.setPluginState(WebSettings.PluginState.ON);
        wsettings.setLoadWithOverviewMode(true);
        wsettings.setUseWideViewPort(true);
        wsettings.setJavaScriptEnabled(true);
        wsettings.setBuiltInZoomControls(true);
        wsettings.setSupportZoom(true);
        // Every load goes to the network and skips the HTTP cache.
        wsettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 兼容低版本，使用软件绘制
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.webview.setWebViewClient(new CMSimpleUrlLoaderFragment.WDWebViewClient());
        this.webview.setWebChromeClient(this.mChromeClient);
        this.setTitle(this.sTitle);

        // Only the scheme and authority of domain plus path are kept. For example, a path of
        // /m/index on some host yields just the scheme, "://" and that host.
        Uri uc = Uri.parse(CMGlobal.mGlobalDoMain + CMGlobal.mGlobalPath);
        String surl = uc.getScheme() + "://" + uc.getAuthority();
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", surl);
        // The header is sent only with this first request; later navigations go out without it.
        this.webview.loadUrl(this.sUrl, headers);
    }

    public void onPause() {
        super.onPause();
        // The WebView is paused after the fragment and resumed before it.
        this.webview.onPause();

    }

    public void onResume() {
        this.webview.onResume();

        super.onResume();
    }

    public void onDestroyView() {
        if (this.webview != null) {
            // Stops loading and detaches the view from its parent before destroy(); after this the
            // field is null.
            this.webview.setVisibility(View.GONE);
            this.webview.stopLoading();
            this.webview.removeAllViews();
            ViewGroup contentParent = (ViewGroup)this.webview.getParent();
            if (contentParent != null) {
                contentParent.removeView(this.webview);
            }

            this.webview.destroy();
            this.webview = null;
        }

        super.onDestroyView();
    }

    protected void emptyRefresh() {
        // Reloads the page when the empty-state refresh is triggered.
        this.webview.reload();
        super.emptyRefresh();
    }

    public boolean onBackPressed() {
        // Returning true tells the caller the back press was used for WebView history.
        if (this.webview.canGoBack()) {
            this.webview.goBack();
            return true;
        } else {
            return false;
        }
    }

    public class WDWebViewClient extends WebViewClient {
        public WDWebViewClient() {
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Dismisses the wait indicator and resets the bar once a page finishes.
            cancelWait();
            proOpenWeb.setProgress(0);
            proOpenWeb.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            (CMSimpleUrlLoaderFragment.this.getEmptyLayout(EmptyType.Web)).setVisibility(View.VISIBLE);
            proOpenWeb.setVisibility(View.GONE);
            proOpenWeb.setProgress(0);
            view.loadUrl("javascript:document.body.innerHTML=\"" + "" + "\"");

        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            proOpenWeb.setVisibility(View.VISIBLE);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load every link itself, instead of handing it to
            // another app.
            return false;
        }
    }
}
