/*
 * Opens an activity whose only job is to load an HTML page from the app's assets folder into a
 * WebView.
 */
package edu.mit.smart.fmsurvey.android.terms;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import edu.mit.smart.fmsurvey.android.R;

/**
 * Shows the study's terms and conditions, which ship with the app.
 */
public class TermsAndConditionsWebView extends Activity {

	public static final String TERMS_URL = "file:///android_asset/terms.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared layout must contain a WebView with the id webview; if it does not,
		// findViewById returns null and the loadUrl call fails.
		setContentView(R.layout.fms_browser_diaryview_fragment);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(TERMS_URL);
	}
}
