/*
 * Shows the URL passed in its arguments inside a WebView, with PDF URLs routed through the Google
 * Docs viewer. It also handles share and print actions from the host. Both actions need the label
 * as a local file at sPdfPath. If the static sPdfUrl matches mUrl and the file exists, that file
 * is used directly. Otherwise a PdfAsyncTaskLoader is started under the action's loader id, and
 * onLoadFinished records the URL and carries out the action. Because sPdfPath and sPdfUrl are
 * static, every instance shares one cached label.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.manager.GardetraPrintManager;
import com.gardetra.android.utils.PdfAsyncTaskLoader;
import com.gardetra.api.GardetraRestClient;

import java.io.File;

public class GenericWebViewFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	public static final String KEY_URL_INTENT = "KEY_URL_INTENT";
    public final static String TAG = GenericWebViewFragment.class.getSimpleName();

	/**
	 * One fixed file in the app cache directory, so only the label whose URL is held in sPdfUrl
	 * can be reused.
	 */
	private final static String sPdfPath = GardetraApplication.getInstance().getCacheDir()
			+ "/gardetra_pdf/shipping_label.pdf";

	/** The url of the label last saved at sPdfPath, or null when unknown. */
	private static String sPdfUrl = null;

	private String mUrl = null;
	private WebView mWebview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must contain KEY_URL_INTENT, as newInstance ensures. onCreateView calls
		// mUrl.endsWith, so a missing URL makes it throw.
		mUrl = getArguments().getString(KEY_URL_INTENT);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		mWebview = (WebView) rootView.findViewById(R.id.webview_fragment);
		// With a WebViewClient set, link navigation stays inside this WebView instead of being
		// handed to a browser.
		mWebview.setWebViewClient(new WebViewClient());

		// show zoom controls
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        // The app's user agent is appended to the WebView default, separated by one space.
        webSettings.setUserAgentString(String.format("%s %s", webSettings.getUserAgentString(), GardetraRestClient.getAppUserAgent()));

		// PDFs are shown through the Google Docs viewer
		if (mUrl.endsWith(".pdf")) {
			// The endsWith check is case-sensitive, so a URL ending in ".PDF" is loaded directly.
			// mUrl is appended as given after "url=".
			mWebview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + mUrl);
		} else {
			mWebview.loadUrl(mUrl);
		}

		return rootView;
	}

	/**
	 * Any type other than the two strings below is ignored. initLoader returns the existing loader
	 * when that id is already registered, and forceLoad makes it load again either way.
	 */
	public void onActionBarOptionSeletected(String type) {
		switch (type) {
			case "ACTION_BAR_OPTION_SHARE":
				// A label already saved at sPdfPath from mUrl is reused. Otherwise it is downloaded first,
				// and the share happens in onLoadFinished.
				if (mUrl.equals(sPdfUrl) && GardetraFileManager.isFileExisted(sPdfPath))
					shareShippingLabel(sPdfPath);
				else
					getLoaderManager().initLoader(R.id.pdf_sharing_loader_id, null, this).forceLoad();
				break;

			case "ACTION_BAR_OPTION_PRINT":
				if (mUrl.equals(sPdfUrl) && GardetraFileManager.isFileExisted(sPdfPath))
					printShippingLabel(sPdfPath);
				else
					getLoaderManager().initLoader(R.id.pdf_printing_loader_id, null, this).forceLoad();
				break;

			default:
				break;
		}
	}

	public void shareShippingLabel(String filePath) {
		File file = new File(filePath);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/pdf");
		// The authority must match a FileProvider declared by the app. The read-grant flag lets
		// the chosen app open the content URI.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), GardetraFileManager.FILE_PROVIDER_AUTHORITY, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gardetra_label_sharing_subject));

		startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
	}

	public void printShippingLabel(String filePath) {
		new GardetraPrintManager(getActivity(), filePath).print();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Both loader ids get the same loader for mUrl. The id only decides, in onLoadFinished,
		// whether to share or print.
		return new PdfAsyncTaskLoader(getActivity(), mUrl);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// data is the saved label, or null when the download failed and there is nothing to share
		// or print. The file is read back from sPdfPath, so the loader is expected to write it there.
		if (data == null)
			return;
		// Recorded only after a non-null result, so a failed download leaves sPdfUrl as it was.
		sPdfUrl = mUrl;
		switch (loader.getId()) {
			case R.id.pdf_sharing_loader_id:
				shareShippingLabel(sPdfPath);
				break;

			case R.id.pdf_printing_loader_id:
				printShippingLabel(sPdfPath);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	public static GenericWebViewFragment newInstance(String url) {
		GenericWebViewFragment fragment = new GenericWebViewFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL_INTENT, url);
		fragment.setArguments(args);
		return fragment;
	}
}
