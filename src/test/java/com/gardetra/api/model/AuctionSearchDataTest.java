/*
 * Builds AuctionSearchData from server JSON and checks the fields the screens read, both directly
 * and through the GardetraUtils helpers. One test parses a closed, won auction and an unsold
 * fixed-price one with an unknown post-auction state. The other writes the won auction into an
 * Intent extra, round-trips the Intent through a Parcel and checks that the same values survive.
 */
package com.gardetra.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Parcel;

import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.PostAuctionData.PostAuctionState;

/** The state of an auction as the lists, auction, bid and finish screens read it. */
@RunWith(RobolectricTestRunner.class)
public class AuctionSearchDataTest {

	/** Closed, won by bob; the current user bids highest; no Get It Now price. */
	static final String WON = "{\"id\":55,\"title\":\"Brass lamp\",\"type\":\"auction\",\"closed\":true,"
			+ "\"start_time\":\"2015-03-01T10:20:30-0800\",\"end_time\":\"2015-03-08T10:20:30-0800\","
			+ "\"category_path\":[{\"id\":1,\"name\":\"Home\"},{\"id\":17,\"name\":\"Lamps\"}],"
			+ "\"shipping\":{\"destinations\":[{\"id\":1,\"name\":\"US\",\"price\":\"715\"}]},"
			+ "\"current_bid\":{\"amount\":{\"fractional\":20,\"currency\":\"LCT\"},\"bidder\":{\"id\":3,\"login\":\"bob\"}},"
			+ "\"current_user\":{\"bidding\":{\"highest\":true,\"outbid\":false,\"max_bid\":{\"fractional\":30,\"currency\":\"LCT\"}}},"
			+ "\"get_it_now\":{\"amount\":{\"fractional\":0,\"currency\":\"LCT\"}},"
			+ "\"post_auction\":{\"state\":\"Buyer_Payment_Due\"}}";

	@Test
	public void stateIsReadFromTheServersAuction() throws Exception {
		AuctionSearchData won = new AuctionSearchData(new JSONObject(WON));
		// The offset in start_time is applied, so the value is the UTC instant in milliseconds.
		assertEquals(1425234030000L, won.startTime.getTime());
		// The names from category_path are joined in order with " > ".
		assertEquals("Home > Lamps", GardetraUtils.getCategoryString(won));
		assertEquals(BigInteger.valueOf(20), won.currentBid.getFractional());
		assertEquals("bob", won.bidderLogin);
		// The current_user bidding block sets the bidding flags and maxBid; without it, as in the
		// unsold case, isBidding is false and maxBid is null.
		assertTrue(won.isBidding);
		assertTrue(won.isHighestBidder);
		assertFalse(won.isOutbid);
		assertEquals(BigInteger.valueOf(30), won.maxBid.getFractional());
		assertFalse(won.isOfferGIN); // a price of 0 is no offer
		assertTrue(won.isOfferBid);
		// The closed auction with a current bidder has a winner; the unsold one, with no current
		// bid, does not.
		assertTrue(GardetraUtils.auctionHasWinner(won));
		// The server's state text, with its own capitalisation, maps onto the enum constant.
		assertEquals(PostAuctionState.PostAuctionStateBuyerPaymentDue, won.postAuctionState);

		// closed without bids, the user not bidding, a Get It Now price, a state this app doesn't know
		AuctionSearchData unsold = new AuctionSearchData(new JSONObject("{\"id\":56,\"type\":\"fixed\",\"closed\":true,"
				+ "\"get_it_now\":{\"amount\":{\"fractional\":500,\"currency\":\"LCT\"},\"active\":true},"
				+ "\"post_auction\":{\"state\":\"seller_relisted\"}}"));
		assertFalse(unsold.isBidding);
		assertNull(unsold.maxBid);
		assertTrue(unsold.isOfferGIN);
		// A nonzero price of 500 offers Get It Now, and "active": true sets isActiveGIN.
		assertTrue(unsold.isActiveGIN);
		assertFalse(unsold.isOfferBid);
		assertFalse(GardetraUtils.auctionHasWinner(unsold));
		// A state the enum doesn't list becomes PostAuctionStateUnknown instead of failing the
		// parse.
		assertEquals(PostAuctionState.PostAuctionStateUnknown, unsold.postAuctionState);
	}

	@Test
	public void anAuctionKeepsItsStateInTheIntentThatOpensIt() throws Exception {
		// as the lists open the auction screen: the auction in the Intent's "auction" extra,
		// which Android passes on as a parcel
		Intent sent = new Intent().putExtra("auction", new AuctionSearchData(new JSONObject(WON)));
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		// Rewinds to the start so that reading begins at the first byte written.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader the extras could not recreate the AuctionSearchData.
		received.setExtrasClassLoader(AuctionSearchData.class.getClassLoader());
		AuctionSearchData auction = received.getParcelableExtra("auction");
		// The parcel is recycled only after the extra is read, because reading needs the parcel's
		// data.
		parcel.recycle();

		assertEquals(55, auction.auctionId);
		assertEquals(1425234030000L, auction.startTime.getTime());
		assertEquals("Home > Lamps", GardetraUtils.getCategoryString(auction));
		// The shipping price stays the string it was in the JSON.
		assertEquals("715", auction.shippings[0].shippingCost);
		// The 20 fractional units of the current bid format as "20 credits".
		assertEquals("20 credits", GardetraUtils.moneyToNumberWithCurrencyString(auction.currentBid));
		assertEquals("bob", auction.bidderLogin);
		assertTrue(auction.isBidding);
		assertTrue(auction.isHighestBidder);
		assertEquals(BigInteger.valueOf(30), auction.maxBid.getFractional());
		assertFalse(auction.isOfferGIN);
		assertTrue(auction.isOfferBid);
		// A field absent from the JSON stays null after the round trip.
		assertNull(auction.comments);
		assertEquals(PostAuctionState.PostAuctionStateBuyerPaymentDue, auction.postAuctionState);
	}
}
