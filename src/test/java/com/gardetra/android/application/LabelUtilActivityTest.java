/*
 * Covers the shipping label flow in MessageItemActivity. A label row opens the label in a web view
 * fragment, and the share and print menu items download the PDF into a file the fragment reads.
 * storage() runs after the base setup and points that file's directory at the current app's cache,
 * because the path is fixed when the class loads while each test gets a new app. PrintShadow takes
 * over PrintManager.print, so the test keeps the PrintDocumentAdapter the app passes and calls its
 * onWrite itself. finishDownload polls the loader until its background task is gone.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.fragment.GenericWebViewFragment;

/** The label PDF opened from a conversation, downloaded, shared and printed. */
@Config(shadows = LabelUtilActivityTest.PrintShadow.class)
public class LabelUtilActivityTest extends GardetraTestCase {

	/**
	 * The body served for the label route. The saved and shared files must match these bytes
	 * exactly, quotes included.
	 */
	private static final String PDF = "\"%PDF-1.4 shipping label 9400111\"";

	/** Where the fragment reads the label (a path fixed when its class loads). */
	private File label;

	@Before
	public void storage() throws Exception {
		// The fragment's static sPdfPath is read by reflection. Deleting the file means every test
		// starts with no saved label.
		label = new File((String) ReflectionHelpers.getStaticField(GenericWebViewFragment.class, "sPdfPath"));
		label.delete();
		// the loader writes under the cache directory of this test's app; a path fixed under an
		// earlier test's app is pointed at it
		File loaderDir = new File(app.getCacheDir(), "gardetra_pdf");
		// The directory the loader writes to, under this test's app cache.
		loaderDir.mkdirs();
		// If the fixed path's directory is not this app's directory, it is emptied, removed and
		// replaced by a symbolic link. The file the loader writes and the file the fragment reads
		// are then one file.
		if (!label.getParentFile().getCanonicalFile().equals(loaderDir.getCanonicalFile())) {
			for (File left : label.getParentFile().listFiles())
				left.delete();
			label.getParentFile().delete();
			Files.createSymbolicLink(label.getParentFile().toPath(), loaderDir.toPath());
		}
		// PrintShadow's static fields outlive each test, so a previous test's adapter is cleared
		// here.
		PrintShadow.adapter = null;
	}

	@Test
	public void labelOpensAndIsSharedAndPrinted() throws Exception {
		MessageItemActivity thread = openConversation();
		// a quick double tap opens the label once
		View labelRow = list(thread).getAdapter().getView(0, null, list(thread));
		// Two clicks before the looper runs stand for a quick double tap on the row.
		labelRow.performClick();
		labelRow.performClick();
		// Running the main looper commits the fragment transaction that the click queued.
		ShadowLooper.idleMainLooper();
		WebView web = (WebView) thread.findViewById(R.id.webview_fragment);
		// The web view loads the label through an online document viewer, with the PDF URL
		// appended as it is.
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + pdfUrl(), shadowOf(web).getLastLoadedUrl());
		// While the label shows, share and print are visible and reply is hidden.
		assertTrue(thread.mActionBarMenu.findItem(R.id.menu_share_link).isVisible());
		assertTrue(thread.mActionBarMenu.findItem(R.id.menu_print).isVisible());
		assertFalse(thread.mActionBarMenu.findItem(R.id.menu_reply).isVisible());

		// Share downloads the label first; the chooser only starts once the PDF has been saved.
		shadowOf(thread).clickMenuItem(R.id.menu_share_link);
		waitFor("the share chooser", () -> shadowOf(thread).peekNextStartedActivity() != null);
		assertEquals("/labels/1.pdf", server.last("GET", "/labels/1.pdf").path);
		// The saved file holds exactly the bytes the server sent.
		assertArrayEquals(PDF.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(label.toPath()));
		Intent chooser = nextStarted(thread);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		// the label stays in the app's cache, which alone the provider serves; the share target reads it through the app
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// A content uri with a read grant lets the share target read through the app's provider.
		// Reading it back here shows that it resolves to the saved file.
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream shared = app.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(PDF.getBytes(StandardCharsets.UTF_8), shared.readAllBytes());
		}
		assertEquals("Gardetra shipping label", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// print: the saved label goes to the print framework as it is, without a second download
		server.clear();
		// Requests were cleared just before, so zero recorded requests afterwards shows that print
		// reused the saved file.
		shadowOf(thread).clickMenuItem(R.id.menu_print);
		ShadowLooper.idleMainLooper();
		assertNotNull(PrintShadow.adapter);
		assertEquals("Gardetra shipping label", PrintShadow.jobName);
		assertEquals(0, server.requests().size());
		// A file next to the label takes the adapter's output, as a print service would.
		File printed = new File(label.getParentFile(), "printed.pdf");
		// A one-element array lets the anonymous callback hand back the page ranges it receives.
		final PageRange[][] pages = new PageRange[1][];
		ParcelFileDescriptor out = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// onWrite is called directly. ALL_PAGES coming back and the output matching the label
		// bytes show the file was copied unchanged.
		PrintShadow.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] written) {
						pages[0] = written;
					}
				});
		assertArrayEquals(new PageRange[] { PageRange.ALL_PAGES }, pages[0]);
		assertArrayEquals(PDF.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(printed.toPath()));

		// back closes the label and gives the conversation its menu again
		thread.onBackPressed();
		// Back pops the label fragment rather than finishing the activity, and the menu returns to
		// its conversation state.
		ShadowLooper.idleMainLooper();
		assertFalse(thread.isFinishing());
		assertNull(thread.getFragmentManager().findFragmentByTag(GenericWebViewFragment.TAG));
		assertFalse(thread.mActionBarMenu.findItem(R.id.menu_share_link).isVisible());
		assertTrue(thread.mActionBarMenu.findItem(R.id.menu_reply).isVisible());
	}

	@Test
	public void failedDownloadIsNotPrintedNorKept() throws Exception {
		MessageItemActivity thread = openConversation();
		// A 500 on the label route makes the download fail.
		server.route("GET", "/labels/1.pdf", 500, "{\"title\":\"Error\",\"message\":\"Label not ready\"}");
		list(thread).getAdapter().getView(0, null, list(thread)).performClick();
		ShadowLooper.idleMainLooper();

		shadowOf(thread).clickMenuItem(R.id.menu_print);
		// After the failed print download, no adapter has reached PrintManager and no file is left
		// for a later print to reuse.
		finishDownload(thread, R.id.pdf_printing_loader_id);
		assertNull(PrintShadow.adapter);
		assertFalse(label.exists());

		// once the label is ready, printing again downloads it
		server.clear();
		// With the label ready, printing again has to fetch it from the server, because the failed
		// attempt kept nothing.
		server.route("GET", "/labels/1.pdf", 200, PDF);
		shadowOf(thread).clickMenuItem(R.id.menu_print);
		finishDownload(thread, R.id.pdf_printing_loader_id);
		assertNotNull(server.last("GET", "/labels/1.pdf"));
		assertNotNull(PrintShadow.adapter);
		assertArrayEquals(PDF.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(label.toPath()));
	}

	/** Waits until the label fragment's loader has handed its result to the fragment. */
	private void finishDownload(MessageItemActivity thread, int loaderId) {
		// The loader is looked up by id on the fragment's own LoaderManager.
		AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) thread.mWebViewFragment.getLoaderManager().getLoader(loaderId);
		// AsyncTaskLoader sets mTask back to null once the background result has been dispatched.
		waitFor("the download", () -> ReflectionHelpers.getField(loader, "mTask") == null);
	}

	private static ListView list(MessageItemActivity thread) {
		return (ListView) thread.findViewById(R.id.list);
	}

	private String pdfUrl() {
		// The label route on this test's server; it is also written into the activity's pdf_url.
		return server.baseUrl() + "/labels/1.pdf";
	}

	/** A conversation holding a bought label, opened as the inbox opens it. */
	private MessageItemActivity openConversation() throws Exception {
		signIn();
		String conversation = "{\"id\":7,\"topic\":\"Desk lamp\",\"read\":true,\"image_url\":\"\",\"messageable\":true,"
				+ "\"participants\":[{\"id\":3,\"login\":\"buyer\"}]}";
		// The {id} pattern matches any conversation id, so the 7 passed in the Intent below
		// reaches these routes.
		server.route("GET", "/user/conversations/{id}", 200, conversation);
		// A single shipping_label_purchased activity whose pdf_url points back at this server; it
		// becomes row 0 of the list.
		server.route("GET", "/user/conversations/{id}/activities", 200, "{\"results\":[{\"type\":\"shipping_label_purchased\",\"id\":80,"
				+ "\"object\":{\"type\":\"shipping_label_purchased\",\"user_id\":1,\"text\":\"You bought a shipping label.\","
				+ "\"pdf_url\":\"" + pdfUrl() + "\",\"created_at\":\"2026-02-01T10:00:00+0000\"}}],"
				+ "\"metadata\":{\"pagination\":{\"total\":1,\"next_total\":0,\"previous_total\":0}}}");
		server.route("GET", "/labels/1.pdf", 200, PDF);
		MessageItemActivity thread = start(MessageItemActivity.class, new Intent(app, MessageItemActivity.class).putExtra("messageId", 7));
		// One entry in tableviewModel means the activities answer has been handled.
		waitFor("the label row", () -> thread.tableviewModel != null && thread.tableviewModel.size() == 1);
		return thread;
	}

	/** Keeps what the app hands to the print framework (Robolectric has no print service). */
	@Implements(PrintManager.class)
	public static class PrintShadow {
		/**
		 * The fields are static because Robolectric creates the shadow instances itself; the test
		 * reads what the last print call passed.
		 */
		static String jobName;
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			jobName = printJobName;
			adapter = documentAdapter;
			// Only the arguments are kept; the call returns no job.
			return null;
		}
	}
}
