package com.zalrebex.bipmeapp.screens.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrebex.bipmeapp.screens.BaseScreenFragment;

/** The web tab: the page of the web page setting; back goes back in the page's history. */
public class WebViewFragment extends BaseScreenFragment {

	/** Settings key of the page's address. */
	public static final String PAGE_KEY = "com.zalrebex.bipmeapp.WEB_PAGE";
	private static final String DEFAULT_PAGE = "https://bipme.example/";

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getContext());
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getConfigService().getString(PAGE_KEY, DEFAULT_PAGE));
		return webView;
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	@Override
	public boolean goBack() {
		if (canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
