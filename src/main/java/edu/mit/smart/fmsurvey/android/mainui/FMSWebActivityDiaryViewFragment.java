/*
 * Shows the survey's web activity diary in a WebView that starts at the report page under the host
 * URL from FileManagementStore. A WebViewClient drives the flow. On the new-user page it fills the
 * stored email and password into the login form and submits it. On the home page it opens the
 * report once the menu lists an activity diary. PDF and mailto links go to other apps. onResume
 * reloads the new-user page while the "MOVE_USER" preferences have no USER_EMAIL_WEBVIEW value,
 * and both paths then set that value.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;

public class FMSWebActivityDiaryViewFragment extends Fragment {


	WebView webview;
	Context context;

	/**
	 * The view is static, so one inflated view is shared across instances. It is detached from any
	 * previous parent before inflating again, and if inflation throws InflateException, the old
	 * view is returned.
	 */
	static View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		try {
			view = inflater.inflate(R.layout.fms_browser_diaryview_fragment, container, false);
		} catch (InflateException e) {
		}

		context = getActivity().getApplicationContext();

		if (view != null) {

			webview = (WebView) view.findViewById(R.id.webview);
			WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			settings.setBuiltInZoomControls(false);
			settings.setDisplayZoomControls(false);

			final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth)).create();

			String baseURL = FileManagementStore
					.get(getActivity()).getHostURL();

			webview.setWebViewClient(new WebViewClient() {

				String failingURLTemp = "";

				// This always returns true, so the WebView never follows a link on its own. PDFs
				// are passed as a URL parameter to an external online viewer, mailto links go to a
				// send intent, and anything else is loaded here.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.endsWith(".pdf")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/gview?embedded=true&url=" + url)));
					} else if (url.startsWith("mailto:")) {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
					} else {
						view.loadUrl(url);
					}
					return true;
				}

				@Override
				public void onPageFinished(final WebView view, final String url) {
					// evaluateJavascript exists only from KitKat (API 19), so older devices get no
					// auto-login or menu handling.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						SharedPreferences sp_user = context.getSharedPreferences("MOVE_USER", 0);
						if (url.contains("newuser")) {
							// Credentials are filled in only when the page's scheme, host and port
							// match the base URL.
							if (!isHostPage(url, baseURL)) {
								return;
							}
							// Auto-login: fill in the stored credentials and submit the login form
							String username = sp_user.getString("USER_EMAIL", "");
							sp_user.edit().putString("USER_EMAIL_WEBVIEW", username).commit();
							String password = sp_user.getString("USER_PASS", "");
							// JSONObject.quote makes each value a quoted, escaped literal, so
							// quotes or backslashes in the email or password stay inside the
							// assigned string.
							String us = "document.getElementById('user_session_username').value = " + JSONObject.quote(username);
							String ps = "document.getElementById('user_session_password').value = " + JSONObject.quote(password);
							String submit = "document.forms['new_user_session'].submit()";
							view.evaluateJavascript(us, null);
							view.evaluateJavascript(ps, null);
							view.evaluateJavascript(submit, null);
						} else if (url.contains("home")) {

							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								public void run() {

								}
							}, 5000);
							String js = "document.getElementsByClassName('menu_main')[0].innerHTML";
							// The callback gets the innerHTML as a JSON-encoded string, or the
							// text null if no menu_main element exists. Only a menu containing
							// ACTIVITY DIARY leads to the report page.
							view.evaluateJavascript(js, new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
									if (s.contains("ACTIVITY DIARY")) {
										view.loadUrl(baseURL + "/report");
									}
								}
							});
						} else if (url.equals(baseURL + "/report")) {
						}
						if (url.equals(failingURLTemp)) {
						}
						failingURLTemp = "";
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					failingURLTemp = failingUrl;
					alertDialog.setTitle("Error");
					alertDialog.setMessage(description);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					try {
						alertDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			webview.loadUrl(baseURL + "/report");
		}

		return view;
	}

	private static boolean isHostPage(String url, String baseURL) {
		if (url == null || baseURL == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri base = Uri.parse(baseURL);
		// Ports must match exactly, so a URL with an explicit port and one with no port (-1) count
		// as different hosts.
		return page.getHost() != null
				&& page.getHost().equalsIgnoreCase(base.getHost())
				&& page.getScheme() != null
				&& page.getScheme().equalsIgnoreCase(base.getScheme())
				&& page.getPort() == base.getPort();
	}

	/**
	 * Gives the screen width as a percentage of 1000 pixels; for example, a 1080-pixel display
	 * gives 1080/1000*100 = 108.
	 */
	private int getScale() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int width = display.getWidth();

		Double val = new Double(width) / new Double(1000);
		val = val * 100d;
		return val.intValue();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences sp_user = getActivity().getApplicationContext().getSharedPreferences(
				"MOVE_USER", 0);
		String email_Webview = sp_user.getString("USER_EMAIL_WEBVIEW", "");
		String email = sp_user.getString("USER_EMAIL", "");

		// Need to login the user if he/she hasn't been logged in
		if (email_Webview.equals("")) {

			// Load the login page so the user gets logged in
			if (webview != null) {
				String baseURL = FileManagementStore
						.get(getActivity()).getHostURL();
				webview.loadUrl(baseURL + "/pages/newuser");
			}
			// The login is marked as done even when webview is still null, so the page is not
			// reloaded on the next resume.
			sp_user.edit().putString("USER_EMAIL_WEBVIEW", email).commit();
		}

	}

}
