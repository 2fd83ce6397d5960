package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.net.Uri;

import com.gardetra.android.GardetraTestCase;

/** A gardetra link from outside the app opens its screen, or browsing when unknown. */
public class DeepLinkActivityTest extends GardetraTestCase {

	@Test
	public void linkOpensItsScreenUnknownLinkBrowses() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("gardetra://auctions/12"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Android hands the link to this screen through its manifest filter
		assertEquals(DeepLinkActivity.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// An explicit class, so this screen gets the link whatever else could resolve it.
		view.setClassName(app, DeepLinkActivity.class.getName());
		DeepLinkActivity link = start(DeepLinkActivity.class, view);
		Intent next = nextStarted(link);
		assertEquals(AuctionItemActivity.class.getName(), next.getComponent().getClassName());
		// The link screen finishes after forwarding.
		assertTrue(link.isFinishing());
		// the auction screen loads the linked auction
		start(AuctionItemActivity.class, next);
		assertEquals("/auctions/12", waitForRequest("GET", "/auctions/{id}").path);

		// A host this screen does not know falls back to browsing.
		Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse("gardetra://nowhere/known"))
				.setClassName(app, DeepLinkActivity.class.getName());
		link = start(DeepLinkActivity.class, unknown);
		assertEquals(BrowseActivity.class.getName(), nextStarted(link).getComponent().getClassName());
		assertTrue(link.isFinishing());
	}
}
