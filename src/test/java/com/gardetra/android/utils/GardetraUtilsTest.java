package com.gardetra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.AuctionShippingCost;
import com.gardetra.api.model.Money;

/** How amounts, prices and time left show, and how typed amounts are read. */
public class GardetraUtilsTest extends GardetraTestCase {

	/** fractional units of points and props: the amount times 10^18 */
	static BigInteger e18(String amount) {
		// For example, "1.25" gives 1250000000000000000. toBigIntegerExact throws for more than 18
		// decimals, so a mistyped amount fails the test.
		return new BigDecimal(amount).scaleByPowerOfTen(18).toBigIntegerExact();
	}

	static String shown(String currency, BigInteger fractional) {
		return GardetraUtils.moneyToNumberWithCurrencyString(new Money(fractional, currency));
	}

	@Test
	public void moneyShowsInItsCurrency() throws Exception {
		// points take their decimals from the server's constants (GET /system, constants.ink.precision)
		app.refreshStaleSystemAttributes();
		// The constants arrive asynchronously. Reading them before the answer lands gives null.
		waitFor("the system attributes", () -> app.getGardetraStringConstant("ink.precision") != null);
		assertEquals("2", app.getGardetraStringConstant("ink.precision"));

		assertEquals("1 credit", shown(Money.CURRENCY_CREDITS, BigInteger.ONE));
		assertEquals("12,345 credits", shown(Money.CURRENCY_CREDITS, BigInteger.valueOf(12345)));
		assertEquals("-1,234 credits", shown(Money.CURRENCY_CREDITS, BigInteger.valueOf(-1234)));
		assertEquals("$1,234.56", shown(Money.CURRENCY_USD, BigInteger.valueOf(123456)));
		// Five cents keeps its leading zero: $0.05.
		assertEquals("$0.05", shown(Money.CURRENCY_USD, BigInteger.valueOf(5)));
		// XNK shows as PTS. A whole amount shows no decimals, while 2.5 below shows as 2.50.
		assertEquals("1,234 PTS", shown(Money.CURRENCY_XNK, e18("1234")));
		// The amount 1234567.891 shows as 1,234,567.89, which is the two decimals set by
		// ink.precision.
		assertEquals("1,234,567.89 PTS", shown(Money.CURRENCY_PTS, e18("1234567.891")));
		// Props show four decimals here, while getPropsString(false) gives the bare 1.25.
		assertEquals("1.2500 props", shown(Money.CURRENCY_PROPS, e18("1.25")));
		assertEquals("1.25", new Money(e18("1.25"), Money.CURRENCY_PROPS).getPropsString(false));
		assertEquals("2.50 XNK", GardetraUtils.moneyToNumberWithLegacyCurrencyString(new Money(e18("2.5"), Money.CURRENCY_XNK)));

		// as the server sends it: a big fractional number in JSON
		Money fromServer = new Money(new JSONObject("{\"fractional\":2500000000000000000,\"currency\":\"XNK\"}"));
		assertEquals(e18("2.5"), fromServer.getFractional());
		assertEquals("2.50 PTS", GardetraUtils.moneyToNumberWithCurrencyString(fromServer));
	}

	@Test
	public void centsAndCountsShow() throws Exception {
		// cash in cents (wallet transactions, withdrawals)
		assertEquals("-$1.50", GardetraUtils.intToCurrencyWithCents(-150));
		assertEquals("$1,234.56", GardetraUtils.intToCurrencyWithCents(123456));
		// plan prices in whole dollars
		assertEquals("9", GardetraUtils.convertCentsToDollarsNoDecimal(999));

		// an auction's shipping price: cents, or "free"/"exact"
		assertEquals("Free", GardetraUtils.displayShippingString("0"));
		assertEquals("$0.03", GardetraUtils.displayShippingString("3"));
		assertEquals("$0.80", GardetraUtils.displayShippingString("80"));
		// A whole dollar amount drops its cents, so 700 shows $7 while 715 shows $7.15.
		assertEquals("$7", GardetraUtils.displayShippingString("700"));
		assertEquals("$7.15", GardetraUtils.displayShippingString("715"));
		assertEquals("Free", GardetraUtils.displayShippingString("free"));
		assertEquals("$7.15", new AuctionShippingCost(new JSONObject("{\"id\":1,\"name\":\"US\",\"price\":\"715\"}")).getCostInCurrency());

		// the bonus earned on the Plus summary
		assertEquals("1K", GardetraUtils.intToHumanReadable(1000));
		// At most three significant digits, with trailing zeros dropped: 1500 is 1.5K, 12345 is
		// 12.3K and 1234567 is 1.23M.
		assertEquals("1.5K", GardetraUtils.intToHumanReadable(1500));
		assertEquals("1.05K", GardetraUtils.intToHumanReadable(1050));
		assertEquals("12.3K", GardetraUtils.intToHumanReadable(12345));
		assertEquals("123K", GardetraUtils.intToHumanReadable(123456));
		assertEquals("1.23M", GardetraUtils.intToHumanReadable(1234567));
	}

	@Test
	public void timeLeftFollowsTheAppClock() {
		// the auction cells and the bid box count down by the clock synced with the server
		long now = GardetraClockManager.getInstance().currentTimeMillis();
		AuctionSearchData auction = new AuctionSearchData();
		// 90061500 ms is 1d 1h 1m 1s plus half a second. The half second is a margin for the time
		// the call takes, and it is not shown.
		auction.endTime = new Date(now + 90061500L);
		assertEquals("1d 1h 1m 1s", GardetraUtils.getCountDownString(auction));
		// With under an hour left, the zero day and hour parts are left out.
		auction.endTime = new Date(now + 3599500L);
		assertEquals("59m 59s", GardetraUtils.getCountDownString(auction));
		auction.endTime = new Date(now + 5500L);
		assertEquals("5s", GardetraUtils.getCountDownString(auction));
		// A past end time reads "ended", and a missing one reads as empty.
		auction.endTime = new Date(now - 3000L);
		assertEquals("ended", GardetraUtils.getCountDownString(auction));
		auction.endTime = null;
		assertEquals("", GardetraUtils.getCountDownString(auction));

		auction.startTime = new Date(now - 1000L);
		assertTrue(GardetraUtils.isAuctionStarted(auction));
		auction.startTime = new Date(now + 60000L);
		assertFalse(GardetraUtils.isAuctionStarted(auction));
	}

	@Test
	public void typedAmountsAreRead() {
		// a cash withdrawal in dollars becomes cents
		assertEquals(1250, GardetraUtils.getCashCentsFromString("12.5"));
		assertEquals(1205, GardetraUtils.getCashCentsFromString("12.05"));
		assertEquals(50, GardetraUtils.getCashCentsFromString(".5"));
		// Text that is not a number gives -1. A leading ".5" with no whole part is still read.
		assertEquals(-1, GardetraUtils.getCashCentsFromString("12.x"));

		// a bid or price in points, as the bid box shows it, becomes fractional units
		assertEquals(e18("1234.5"), GardetraUtils.bigIntegerFromXNKString("1,234.5"));
		// Unreadable text gives zero rather than failing.
		assertEquals(BigInteger.ZERO, GardetraUtils.bigIntegerFromXNKString("abc"));
		// the bid box groups thousands as it is typed, and drops a stray last character
		assertEquals("12,345", GardetraUtils.formatToCommaThousand("1,2345"));
		assertEquals("12", GardetraUtils.formatToCommaThousand("12a"));
	}
}
