/*
 * Static helpers shared across the app, with no state of their own. They format money, counts,
 * dates and countdowns; build signed, resized image URLs; show dialogs, toasts and fades; send
 * analytics events to Google Analytics, Firebase and AppsFlyer; and turn server JSON error bodies
 * into RequestError subclasses. Every fixed-size image helper hands a size map to getImageUrl,
 * which rebuilds the query and signs it with an md5 prefix. getRequestError picks the error class
 * by HTTP code, and the title and message are then filled from the body, with string resources as
 * fallbacks. Time-based helpers read GardetraClockManager instead of the device clock.
 */
package com.gardetra.android.utils;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.widget.BadgeDrawable;
import com.gardetra.api.error.ErrorDescriptions;
import com.gardetra.api.error.NotAcceptableError;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.UnauthorizedError;
import com.gardetra.api.error.UpgradeRequiredError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.AuctionShippingCost;
import com.gardetra.api.model.GardetraCategory;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.shippinglabel.ShippingLabelRate;
import com.gardetra.api.model.shippinglabel.ShippingLabelReference;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.vesta.VestaTemporaryToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for Gardetra-wide use
 */
public class GardetraUtils {
	/**
	 * Null-safe equality: two nulls count as equal, and a null never equals a non-null string.
	 */
	public static boolean stringCompare(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/**
	 * Converts both dp values to pixels and stores one size value under the given key before
	 * handing off to getImageUrl for signing. Example: 100 by 50 dp at density 2.0 with mode "c"
	 * puts key → "200x100c".
	 */
	public static String buildResizableImageUrl(Context context, String url, int leftDp, int topDp, String key, String imageMode) {

		int left = GardetraUtils.convertDpToPixel(leftDp, context);
		int top = GardetraUtils.convertDpToPixel(topDp, context);
		// A null mode becomes empty, so the size value never ends in the text "null".
		if (imageMode == null) {
			imageMode = "";
		}
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		String size = String.valueOf(left) + "x" + String.valueOf(top) + imageMode;
		sizeMap.put(key, size);
		String newUrl = GardetraUtils.getImageUrl(url, sizeMap);

		return newUrl;
	}

	/**
	 * The cast truncates toward zero: 10.5 dp at density 1.5 is 15.75 and yields 15.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) (dp * metrics.density);
	}

	/**
	 * A new Gson with default settings is built on each call, so no custom adapters or naming
	 * rules apply.
	 */
	public static String getJsonFromObject(Object data) {
		Gson gson = new Gson();
		String json = gson.toJson(data);
		return json;
	}

	/**
	 * Returns whatever Gson parses into the requested type; the local variable's name places no
	 * limit on that type.
	 */
	public static <T> T getObjectFromJson(String json, Class<T> type) {
		Gson gson = new Gson();
		T auctionSearchData = gson.fromJson(json, type);
		return auctionSearchData;
	}

	/**
	 * Whole values print with no decimals (3.0 → "3") and others use the float's default text (2.5
	 * → "2.5"). A null is treated as 0 and prints "0".
	 */
	public static String convertFloatToStringNoTrailingZero(Float f) {
		float value = f == null ? 0 : f;
		// Math.round on a float returns an int, so values beyond the int range clamp, differ from
		// value, and take the %s path below.
		float fround = Math.round(value);
		if (fround == value) {
			// The float is a whole number.
			return String.format("%d", (long)fround);
		}

		// f is never null here: a null became 0, which is whole and was already returned above.
		return String.format("%s", f);
	}

	/**
	 * Heuristic over Build strings. A match on any one known emulator marker makes the result
	 * true.
	 */
	public static boolean isDeviceEmulator() {
		return	Build.FINGERPRINT.contains("generic") ||
				Build.FINGERPRINT.startsWith("unknown") ||
				Build.MODEL.contains("google_sdk") ||
				Build.MODEL.contains("Emulator") ||
				Build.MODEL.contains("Android SDK built for x86") ||
				Build.MANUFACTURER.contains("Genymotion") ||
				(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
				"google_sdk".equalsIgnoreCase(Build.PRODUCT);
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, so 0x3A gives "3a" and the
	 * output is twice the input length.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buff = new StringBuffer();

		for (int i=0; i< data.length; i++) {
			// The byte is sign-extended to an int before >>>, so the mask keeps only the high
			// nibble: 0xF3 gives 0x0F.
			int halfByte = (data[i] >>> 4) & 0x0F;
			int twoHalfBytes = 0;

			do {
				//two halves of a byte
				if (0 <= halfByte && halfByte <= 9)
					buff.append( (char) ('0' + halfByte) );
				else
					buff.append( (char) ('a' + (halfByte - 10)) );

				// The do-while runs exactly twice per byte, and this second pass emits the low
				// nibble.
				halfByte = data[i] & 0x0F;
			} while(twoHalfBytes++ < 1);
		}
		return buff.toString();
	}

	/**
	 * Reuses the BadgeDrawable already in the ic_badge layer when there is one; otherwise it
	 * creates a new one. It then sets the count and installs the badge in that layer.
	 */
	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {

		BadgeDrawable badge;

		// Reuse drawable if possible
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
		if (reuse != null && reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable();
		}

		badge.setBadgeCount(count);

		// mutate() gives this icon its own drawable state, so the badge change does not spread to
		// other drawables loaded from the same resource.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}

	/**
	 * Returns SHA-1 as 40 lowercase hex characters. Passing text.length() as the byte count works
	 * because ISO-8859-1 encodes each char as exactly one byte.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException,	UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Lower weights sort first, and names not in the map weigh 0. For display this gives United
	 * States (-2), then Canada (-1), then all others alphabetically (0), with "everywhere else"
	 * (1) last.
	 */
	private static Map<String, Integer> destinationWeightForDisplay() {
		// for displaying lists sort with United States at top, everywhere else at bottom, and Canada in between
		Map<String, Integer> weight = new HashMap<>();
		weight.put("united states", -2);
		weight.put("canada", -1);
		weight.put("everywhere else", 1);
		return weight;
	}
	/**
	 * All three named entries have negative weights, so each of them sorts ahead of every unlisted
	 * entry at weight 0.
	 */
	private static Map<String, Integer> destinationWeightForListing() {
		// for listing lists sort with United States at top, then Canada, then everywhere else, all before the remaining entries
		Map<String, Integer> weight = new HashMap<>();
		weight.put("united states", -3);
		weight.put("canada", -2);
		weight.put("everywhere else", -1);
		return weight;
	}
	/**
	 * Only the two named countries carry weights; every other country keeps weight 0 and sorts
	 * alphabetically after them.
	 */
	private static Map<String, Integer> phoneCountryWeight() {
		// for phone country lists sort with United States at top, then Canada, then alphabetical
		Map<String, Integer> weight = new HashMap<>();
		weight.put("united states", -2);
		weight.put("canada", -1);
		return weight;
	}
	/**
	 * Looks up each name lowercased in US locale, gives unlisted names weight 0, and breaks ties
	 * with a case-insensitive alphabetical compare. With the display weights, Mexico, Everywhere
	 * Else, United States and Canada sort to United States, Canada, Mexico, Everywhere Else.
	 */
	private static Comparator<String> destinationComparator(final Map<String, Integer> weight) {
		return new Comparator<String>() {
			@Override
			public int compare(String destination1, String destination2) {
				Integer w1 = weight.get(destination1.toLowerCase(Locale.US));
				Integer w2 = weight.get(destination2.toLowerCase(Locale.US));
				if (w1 == null) w1 = 0;
				if (w2 == null) w2 = 0;
				// The != compares Integer objects. That matches comparing values only while every
				// weight stays in the boxed-Integer cache range of -128 to 127, as all weights
				// above do.
				if (w1 != w2) return w1.compareTo(w2);
				return destination1.compareToIgnoreCase(destination2);
			}
		};
	}
	/**
	 * Each call builds a fresh weight map and comparator, so callers share no state.
	 */
	public static Comparator<String> destinationComparatorForDisplay() {
		return destinationComparator(destinationWeightForDisplay());
	}
	public static Comparator<String> destinationComparatorForListing() {
		return destinationComparator(destinationWeightForListing());
	}
	public static Comparator<String> phoneCountryComparator() {
		return destinationComparator(phoneCountryWeight());
	}

	/**
	 * The new array is built with Array.newInstance, so its runtime type really is T[]. A null
	 * input returns null. An element that is not a T fails the array store with
	 * ArrayStoreException.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T[] castParcelableArray(Parcelable[] originalArray, Class <T> type) {
		if (originalArray == null) return null;
		T[] newArray = (T[]) (Parcelable[]) Array.newInstance(type, originalArray.length);
		for (int i = 0; i < originalArray.length; i++) {
			newArray[i] = (T) originalArray[i];
		}
		return newArray;
	}
	/**
	 * Unlike castParcelableArray, the element casts are unchecked. An element of the wrong class
	 * is only detected later, when a caller reads it as T.
	 */
	public static <T extends Parcelable> ArrayList<T> listFromParcelableArray(Parcelable[] originalArray, Class <T> type) {
		if (originalArray == null) return null;
		ArrayList<T> newList = new ArrayList<T>();
		for (Parcelable o : originalArray) {
			newList.add((T) o);
		}
		return newList;
	}

	/**
	 * Groups thousands by recursion: 1234567 gives "1" + ",234" + ",567". Lower groups are
	 * zero-padded to three digits, so 1005 gives "1,005". A negative input gets a leading "-"
	 * before its absolute value is grouped.
	 */
	public static String intToCommasSeparatedCurrencyString(int intValue) {
		String suffix = "";
		if (intValue < 0) {
			suffix = "-";
			return suffix + intToCommasSeparatedCurrencyString(-intValue);
		}

		if (intValue >= 1000) {
			int firstPart = intValue / 1000;

			// this might not work for locales with other grouping symbols
			return intToCommasSeparatedCurrencyString(firstPart) + "," + String.format("%03d", intValue - firstPart * 1000);
		} else {
			return "" + intValue;
		}
	}

	/**
	 * For a non-negative cent count, splits the value into dollars and cents: 123456 gives 1234
	 * and 56, formatted as "1,234.56".
	 */
	public static String intToCommasSeparatedCurrencyStringWithCents(int intValue) {
		int dollars = intValue / 100;
		int cents = intValue - dollars * 100;
		return intToCommasSeparatedCurrencyString(dollars) + "." + String.format("%02d", cents);
	}

	//Formats an amount in cents as a US currency string with cents
	public static String intToCurrencyWithCents(int intValue) {
		Locale locale = getLocale();
		NumberFormat format = NumberFormat.getCurrencyInstance(locale);
		String suffix = "";
		String symbol = "";
		int newIntValue = intValue;
		if (intValue >= 0) {
			newIntValue = intValue;
		}
		else {
			newIntValue = -intValue;
			suffix = "-";
		}
		// The absolute cents are divided by 100 as a float and formatted with the fixed en-US
		// currency format from getLocale. The sign is then prepended, so -1999 gives "-$19.99".
		float value = (float)(newIntValue) / (100.0f);
		symbol = format.format(value);
		return suffix + symbol;
	}

	/**
	 * Wraps the value in a Money with currency "XNK" and lets Money produce the text.
	 */
	public static String bigIntegerToXNKString(BigInteger bigIntegerValue) {
		Money money = new Money(bigIntegerValue, "XNK");
		return money.getXNKString();
	}

	/**
	 * Picks a number format by currency kind, testing credits first. Credits print as a grouped
	 * integer; XNK and PTS use getXNKString. USD is treated as cents with grouping (250000 →
	 * "2,500.00"). Props use getPropsString(true), and any other currency prints its raw
	 * fractional value. A null money gives "".
	 */
	public static String moneyToNumberString(Money money) {
		String moneyStr;
		if (money != null) {
			if (money.isCredits()) {
				moneyStr = GardetraUtils.intToCommasSeparatedCurrencyString(money.getFractionalInt());
			} else if (money.isXNK() || money.isPTS()) {
				moneyStr = money.getXNKString();
			} else if (money.isUSD()){
				moneyStr = intToCommasSeparatedCurrencyStringWithCents(money.getFractionalInt());
			} else if (money.isProps()) {
				moneyStr = money.getPropsString(true);
			} else {
				moneyStr = money.getFractional().toString();
			}
			return moneyStr;
		} else {
			return "";
		}
	}

	/**
	 * For USD the currency goes before the number with no space. A credit amount of exactly 1 uses
	 * the singular name after a space. Everything else appends the currency after a space.
	 */
	public static String moneyToNumberWithCurrencyString(Money money) {
		String moneyStr;
		if (money != null) {
			if (money.isUSD()) {
				moneyStr = money.getCurrency() + moneyToNumberString(money);
			} else if (money.isCredits() && money.getFractionalInt() == 1) {
				moneyStr = moneyToNumberString(money) + " " + money.getCurrencySingular();
			} else {
				moneyStr = moneyToNumberString(money) + " " + money.getCurrency();
			}
			return moneyStr;
		} else {
			return "";
		}
	}

	/**
	 * Same layout as moneyToNumberWithCurrencyString, but passes true to each currency-name
	 * getter.
	 */
	public static String moneyToNumberWithLegacyCurrencyString(Money money) {
		String moneyStr;
		if (money != null) {
			if (money.isUSD()) {
				moneyStr = money.getCurrency(true) + moneyToNumberString(money);
			} else if (money.isCredits() && money.getFractionalInt() == 1) {
				moneyStr = moneyToNumberString(money) + " " + money.getCurrencySingular(true);
			} else {
				moneyStr = moneyToNumberString(money) + " " + money.getCurrency(true);
			}
			return moneyStr;
		} else {
			return "";
		}
	}

	/**
	 * Removes commas, scales by 10^18 and truncates any finer digits, so "1,234.5" gives
	 * 1234500000000000000000. Unparsable text returns ZERO; a null string throws
	 * NullPointerException, since only NumberFormatException is caught.
	 */
	public static BigInteger bigIntegerFromXNKString(String xnkIntegerString) {
		try {
			BigDecimal tempbd = new BigDecimal(xnkIntegerString.replace(",", ""));
			BigDecimal quintillion = new BigDecimal("1000000000000000000");
			return tempbd.multiply(quintillion).toBigInteger();
		} catch (NumberFormatException numberFormatException) {
			// could not convert to big integer
			return BigInteger.ZERO;
		}
	}

	/**
	 * Divides by 100 and keeps two decimals, so 1234 gives "12.34". The format uses the default
	 * locale, so the decimal separator follows the device settings.
	 */
	public static String floatToCents(float floatValue) {
		float floatCentValue = floatValue / 100.0f;	// by convention we use cents here.
		return String.format("%.2f", floatCentValue);
	}

	/**
	 * Form-encodes the text as UTF-8, so spaces become "+". Returns "" if the exception path is
	 * taken.
	 */
	public static String urlEncode(String encode) {
		try {
			return URLEncoder.encode(encode, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Uppercases only the first character, in US locale, and leaves the rest unchanged. Null and
	 * empty strings come back as they are.
	 */
	public static String capString(String inputString) {
		if (inputString != null) {
			switch (inputString.length()) {
				case 0:
					break;
				case 1:
					inputString = inputString.toUpperCase(Locale.US);
					break;
				default:
					inputString = inputString.substring(0, 1).toUpperCase(Locale.US) + inputString.substring(1);
			}
		}
		return inputString;
	}

	// Returns a string like "Free" for 0 shipping, "$X.XY" for shipping values such as "XY"
	public static String displayShippingString(String shipping) {
		int shippingCents;
		try {
			// Non-numeric input such as "exact" goes to the catch below and comes back capitalized
			// as "Exact". The cent branches assume a non-negative count.
			shippingCents = Integer.parseInt(shipping);
			if (shippingCents == 0) {
				return "Free";
			}
			else {
				if (shippingCents < 10) {
					// Example - convert shipping value "3" to $0.03
					return String.format(Locale.US, "$0.0%d", shippingCents);
				}
				else if (shippingCents < 100) {
					// Example - convert shipping value "80" to $0.80
					return String.format(Locale.US, "$0.%d", shippingCents);
				}
				else {
					if (shippingCents % 100 == 0) {
						// Example - convert shipping value "700" to $7
						return String.format(Locale.US, "$%d", shippingCents / 100);
					} else {
						// Example - convert shipping value "715" to $7.15
						return String.format(Locale.US, "$%d.%02d", shippingCents / 100, shippingCents % 100);
					}
				}
			}
		}
		catch (NumberFormatException e) {
			// We couldn't parse the string as an integer number, so we just cap the string
			return capString(shipping);
		}
	}

	/**
	 * Delegates with no listener, so the OK button only dismisses the dialog.
	 */
	public static void showMessage(Context context, String message) {
		showMessage(context, message, null);
	}

	/**
	 * If building or showing the dialog throws, the same text is shown as a long toast instead.
	 * The exception is only printed.
	 */
	public static void showMessage(Context context, String message, DialogInterface.OnClickListener onOkListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("")	// default to title-free alert
					.setMessage(message)
					.setNeutralButton("OK", onOkListener);
			builder.create().show();
		} catch (Exception ex) {
			showLongStatus(context, message);
			ex.printStackTrace();
		}
	}

	public static void showTitledMessage(Context context, String title, String message) {
		showTitledMessage(context, title, message, null);
	}

	/**
	 * Same toast fallback as showMessage, with the title and message joined by a blank line.
	 */
	public static void showTitledMessage(Context context, String title, String message, DialogInterface.OnClickListener onOkListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
					.setMessage(message)
					.setNeutralButton("OK", onOkListener);
			builder.create().show();
		} catch (Exception ex) {
			showLongStatus(context, title + "\n\n" + message);
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the dialog but does not show it; the caller must call show(). Back and outside
	 * touches cannot cancel it, so the one button is the way out. If building fails, the text is
	 * toasted and null is returned, so callers must check for null.
	 */
	public static AlertDialog getPersistentTitledMessage(Context context, String title, String message, DialogInterface.OnClickListener onOkListener, String... alternateButtonText) {
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// ("Retry") labels the button "Retry", while no argument or ("") gives "OK". A null
			// first element throws inside the try, so the toast path runs and null is returned.
			String alternateText = alternateButtonText != null && alternateButtonText.length > 0 && alternateButtonText[0].length() > 0 ? alternateButtonText[0] : "OK";
			builder.setTitle(title)
					.setMessage(message)
					.setNeutralButton(alternateText, onOkListener);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		} catch (Exception ex) {
			showLongStatus(context, title + "\n\n" + message);
			ex.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Like getPersistentTitledMessage, but without the try/catch, so any builder exception reaches
	 * the caller. The dialog is still not shown.
	 */
	public static AlertDialog getPersistentTitledDialog(Context context, String title, String message, DialogInterface.OnClickListener onOkListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title)
				.setMessage(message)
				.setNeutralButton("OK", onOkListener);
		AlertDialog loadingDialog = builder.create();
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	public static void showErrorMessage(Context context, String message) {
		showErrorMessage(context, message, null);
	}

	/**
	 * The title is fixed to "Error"; on failure the message is toasted with an "Error: " prefix.
	 */
	public static void showErrorMessage(Context context, String message, DialogInterface.OnClickListener onOkListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Error").setMessage(message).setNeutralButton("OK", onOkListener);
			builder.create().show();
		} catch (Exception ex) {
			showLongStatus(context, "Error: " + message);
			ex.printStackTrace();
		}
	}

	/**
	 * The confirm action is the positive button and Cancel is the neutral one. On failure a
	 * generic retry toast is shown, not the message itself.
	 */
	public static void showConfirmationMessage(Context context, String message, String buttonMessage, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Confirmation").setMessage(message).setPositiveButton(buttonMessage, onOkListener).setNeutralButton("Cancel", onCancelListener);
			builder.create().show();
		} catch (Exception ex) {
			showLongStatus(context, "Error: Please try again later.");
			ex.printStackTrace();
		}
	}

	/**
	 * A first isCancelable flag of true makes the dialog non-cancelable by back or outside touch.
	 * Leaving it out or passing false keeps the default cancel behavior.
	 */
	public static void showYesNoMessage(Context context, String title, String message, String yesMessage, DialogInterface.OnClickListener onYesListener, String noMessage, DialogInterface.OnClickListener onNoListener,boolean... isCancelable) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title).setMessage(message).setPositiveButton(yesMessage, onYesListener).setNeutralButton(noMessage, onNoListener);
			AlertDialog dialog = builder.create();
			if (isCancelable!= null && isCancelable.length>0 && isCancelable[0]){
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
			dialog.show();
		} catch (Exception ex) {
			showLongStatus(context, "Error: Please try again later.");
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the toast through the application context. A failure, including a null context failing
	 * at getApplicationContext, is recorded as an "error" analytics event instead of being thrown.
	 */
	public static void showQuickStatus(Context context, String message) {

		try {
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		} catch (InflateException err1){
			trackEvent(context, "error", "inflate_exception", "toast", 0);
		} catch (Exception err2){
			trackEvent(context, "error", "exception", "toast", 0);
		}
	}

	/**
	 * Same as showQuickStatus, with the long duration. The dialog helpers above use it as their
	 * fallback.
	 */
	public static void showLongStatus(Context context, String message) {
		try {
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
		} catch (InflateException err1) {
			trackEvent(context, "error", "inflate_exception", "toast", 0);
		} catch (Exception err2) {
			trackEvent(context, "error", "exception", "toast", 0);
		}
	}

	/**
	 * Toasts only in non-production builds; production builds show nothing.
	 */
	public static void showDebugStatus(Context context, String message) {
		if (!GardetraApplication.isProductionBuild()) {
			GardetraUtils.showLongStatus(context, message);
		}
	}

	/**
	 * The four log helpers write only in non-production builds; in production the message is
	 * dropped entirely.
	 */
	public static void logd(String tag, String message) {
		if (!GardetraApplication.isProductionBuild()) {
			Log.d(tag, message);
		}
	}

	public static void loge(String tag, String message) {
		if (!GardetraApplication.isProductionBuild()) {
			Log.e(tag, message);
		}
	}

	public static void logi(String tag, String message) {
		if (!GardetraApplication.isProductionBuild()) {
			Log.i(tag, message);
		}
	}

	public static void logv(String tag, String message) {
		if (!GardetraApplication.isProductionBuild()) {
			Log.v(tag, message);
		}
	}

	/**
	 * Delegates with an empty extra dimension, so the search and view branches send no extra term.
	 */
	public static void trackEvent(Context context, String category, String action, String label, long value) {

		trackEvent(context, category, action, label, value, "");

	}

	/**
	 * First handles out-of-memory reporting. Then, in production only, it sends to Google
	 * Analytics and Firebase. Last, in any build type, it sends three kinds of AppsFlyer event.
	 * action must be non-null, because the equals call below sits outside any try.
	 */
	public static void trackEvent(Context context, String category, String action, String label, long value, String extraDimension) {
		if (action.equals("out_of_memory")) {
			if (context != null) {
				// Production stores the memory figures in GardetraStatsManager. Other builds show
				// them as a toast.
				if (GardetraApplication.isProductionBuild()) {
					GardetraUtils.recordMemoryUsage(context);
				}
				else {
					GardetraUtils.showMemoryUsage(context);
				}
			}
		}

		if (GardetraApplication.isProductionBuild()) {
			try {
				// Always report through an application context; fall back to the app-wide one when no context is given.
				Context appContext = context == null ? GardetraApplication.getAppContext() : context.getApplicationContext();

				if (appContext != null) {
					// The version prefixes the GA category, so version "1.2" and category "error"
					// give "1.2_error". A failed lookup gives "_error".
					String version = getAppVersionName(appContext);
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
					Tracker tracker = analytics.getTracker("UA-XXXXXXXX-X");

					tracker.send(MapBuilder
									.createEvent(version+"_" + category,     // Event category (required)
											action,  // Event action (required)
											label,   // Event label
											value)   // Event value
									.build()
					);

					FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
					if (firebaseAnalytics != null) {
						Bundle params = new Bundle();
						// The branches are tried in order, and the first match picks the Firebase
						// event name and parameters. For example, the sign_up and login branches
						// send the label as the "method" parameter.
						if(action == "sign_up") {
							params.putString("method", label);
							firebaseAnalytics.logEvent("sign_up", params);
						}
						else if(action == "login"){
							params.putString("method", label);
							firebaseAnalytics.logEvent("login", params);
						}
						else if(action == "search" || action == "browse"){
							params.putString("method", label);
							if (extraDimension != null && extraDimension.length()>0) {
								params.putString("search_term", extraDimension);
							}

							firebaseAnalytics.logEvent("search", params);
						}
						else if(action == "listing" || label == "view"){
							params.putString("item_category", extraDimension);
							params.putString("value", String.valueOf(value));
							firebaseAnalytics.logEvent("view_item", params);
						}
						else if(action == "purchase"){
							params.putString("method", label);
							params.putString("value", String.valueOf(value));
							firebaseAnalytics.logEvent("purchase", params);
						}
						else if(label == "watch_button"){
							params.putString("item_category", extraDimension);
							params.putString("value", String.valueOf(value));
							firebaseAnalytics.logEvent("add_to_wishlist", params);
						}
						else if(action == "create_auction"){
							params.putString("content_type", label);
							params.putString("method", "list");
							firebaseAnalytics.logEvent("select_content", params);
						}
						else{
							params.putString("method", label);
							if (value > 0) {
								params.putLong("value", value);
							}
							firebaseAnalytics.logEvent(action, params);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// record actions for AppsFlyer reporting
		if(label == "bid_sent" || label == "gin_sent") {
			AppsFlyerLib.getInstance().trackEvent(GardetraApplication.getAppContext(), "af_bid", null);
		}
		else if (action == "create_auction") {
			AppsFlyerLib.getInstance().trackEvent(GardetraApplication.getAppContext(), "af_list", null);
		} else if(label == "add_comment" || label == "reply_comment") {
			AppsFlyerLib.getInstance().trackEvent(GardetraApplication.getAppContext(), "af_comment", null);
		}

	}

	/**
	 * Returns an empty string when the package lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String version = "";

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			version = packageInfo.versionName;
		} catch (Exception e) {
			// No version found
		}

		return version;
	}

	public static void openGardetraAppInGooglePlay(Context fromContext) {

		// Uses the market scheme, so openLinkInGooglePlay first tries the store app and then the
		// web fallback.
		openLinkInGooglePlay(fromContext, "market://details?id=com.gardetra.Gardetra");

	}

	public static void openLinkInGooglePlay(Context fromContext, String url) {

		if (!url.toLowerCase(Locale.US).startsWith("market://")) {
			return; // only Google Play links are handled
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));

		try {
			fromContext.startActivity(intent);
		} catch (ActivityNotFoundException unused) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/" + url.substring(9))); // strip the market:// scheme

			try {
				fromContext.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				GardetraUtils.showErrorMessage(fromContext, "Could not open Android market");
			}
		}
	}

	/**
	 * Returns immediately unless the application says a prompt is due. "Review Now" and "No
	 * Thanks" both mark the app reviewed, while "Remind Me Later" only tracks the choice.
	 */
	public static void showAppReviewReminder(final GardetraBaseActivity context) {
		final Context ctx = context;
		final GardetraApplication app = context.gardetraApp;
		if (!app.shouldShowPromptForAppReview()) {
			return;
		}

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Like Gardetra App?");
			builder.setMessage("Please take a moment to review and rate Gardetra app. Thanks for your support!");
			builder.setPositiveButton("Review Now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					trackEvent(ctx, "ui_action", "review", "now", 0);
					app.setAppReviewed();
					openGardetraAppInGooglePlay(ctx);
				}
			});
			builder.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					trackEvent(ctx, "ui_action", "review", "later", 0);
				}
			});
			builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					trackEvent(ctx, "ui_action", "review", "never", 0);
					app.setAppReviewed();
				}
			});
			builder.create().show();
			// This runs after show(), so if the dialog fails to appear the last-prompt time stays
			// unchanged and the prompt can come back.
			app.setLastPromptForAppReview();

		} catch (Exception ex) {
			ex.printStackTrace(); 	// errors showing the prompt are ignored
		}
	}

	/**
	 * Debug.MemoryInfo totals are in kilobytes, so dividing by 1024 gives MB: 153600 kB shows as
	 * "150.00 MB".
	 */
	public static void showMemoryUsage(Context context) {
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		String format = "App Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB";
		double mb = 1024.0;
		String message =  String.format(Locale.US, format, memoryInfo.getTotalPss() / mb, memoryInfo.getTotalPrivateDirty() / mb, memoryInfo.getTotalSharedDirty() / mb);
		GardetraUtils.showLongStatus(context, message);
	}

	/**
	 * Takes the same kilobyte totals as showMemoryUsage and converts them to MB. The figures are
	 * stored in the stats manager instead of being displayed.
	 */
	public static void recordMemoryUsage(Context context) {
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		GardetraStatsManager statsManager = GardetraStatsManager.getInstance();

		double mb = 1024.0;
		statsManager.setStatMemoryPss(memoryInfo.getTotalPss() / mb);
		statsManager.setStatMemoryPrivate(memoryInfo.getTotalPrivateDirty() / mb);
		statsManager.setStatMemoryShared(memoryInfo.getTotalSharedDirty() / mb);
	}

	/**
	 * Joins every default shared preference as "key: value", one per line, and shows the result in
	 * a plain message dialog.
	 */
	public static void showAllSharedSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String,?> map = prefs.getAll();
		String prefMessage = "";
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			if (prefMessage.length() > 0) {
				prefMessage += "\n";
			}
			prefMessage += entry.getKey() + ": " + entry.getValue().toString();
		}
		showMessage(context, prefMessage);
	}

	public static String getCategoryString(AuctionSearchData auction) {
		return getCategoryString(auction, false);
	}

	/**
	 * Joins the category names with " > ", so Coins, US, Cents gives "Coins > US > Cents", or
	 * "COINS > US > Cents" when uppercaseTopLevel is true. Only the top level is uppercased. A
	 * null or empty path gives "".
	 */
	public static String getCategoryString(AuctionSearchData auction, boolean uppercaseTopLevel) {
		GardetraCategory[] cp = auction.categoryPath;
		String category = "";
		if (cp != null && cp.length > 0) {
			if (uppercaseTopLevel) {
				category = cp[0].categoryName.toUpperCase(Locale.US);
			} else {
				category = cp[0].categoryName;
			}

			for (int i = 1; i < cp.length; i++) {
				category += " > " + cp[i].categoryName;
			}
		}
		return category;
	}

	public static boolean isAuctionStarted(AuctionSearchData auction) {
		// True only once the start time is strictly before the current GardetraClockManager time.
		return auction.startTime.getTime() < GardetraClockManager.getInstance().currentTimeMillis();
	}

	public static boolean auctionHasWinner(AuctionSearchData auction) {
		return (auction.isClosed && auction.bidderLogin != null);   // because a closed auction could have no bids, and thus has no winner
	}

	/**
	 * Uses GardetraClockManager's time, not the device clock. The division truncates toward zero, so
	 * the last fractional second before the end still counts as 0.
	 */
	public static long getTimeLeftInSeconds(AuctionSearchData auction) {
		Date endTime = auction.endTime;
		return (endTime.getTime() - GardetraClockManager.getInstance().currentTimeMillis()) / 1000;
	}

	/**
	 * Splits the remaining seconds into d/h/m/s and drops only the leading zero units. 90061 s
	 * gives "1d 1h 1m 1s", 3605 gives "1h 0m 5s" and 0 gives "0s". A negative time gives "ended",
	 * and a null end time gives "".
	 */
	public static String getCountDownString(AuctionSearchData auction) {
		if (auction.endTime != null) {
			long timeLeftInSeconds = getTimeLeftInSeconds(auction);
			if (timeLeftInSeconds < 0) {
				return "ended";
			}
			int days = (int) (timeLeftInSeconds / 86400);
			// The L suffix keeps days × 86400 in long arithmetic.
			timeLeftInSeconds -= days * 86400L;
			int hours = (int) (timeLeftInSeconds / 3600);
			timeLeftInSeconds -= hours * 3600;
			int mins = (int) (timeLeftInSeconds / 60);
			timeLeftInSeconds -= mins * 60;
			int seconds = (int) timeLeftInSeconds;
			if (days > 0) {
				return days + "d " + hours + "h " + mins + "m " + seconds + "s";
			}

			else if (hours > 0) {
				return hours + "h " + mins + "m " + seconds + "s";
			}
			else if (mins > 0) {
				return mins + "m " + seconds + "s";
			}
			else if (seconds >= 0) {
				return seconds + "s";
			} else {
				return "ended";
			}
		}
		else return "";
	}

	/**
	 * Every map entry becomes a string extra, where "" + value turns a null into "null". A
	 * non-empty URL is set as the content URL. For logged-in users with a profile, gender and
	 * birthday are added.
	 */
	public static PublisherAdRequest createRequest(Context context, Map<String,Object> parameterMap, String url) {
		AdMobExtras extras = null;
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		if (parameterMap != null) {
			Bundle bundle = new Bundle();
			for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
				try {
					bundle.putString(entry.getKey(), "" + entry.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			extras = new AdMobExtras(bundle);

			builder.addNetworkExtras(extras);

		}
		if (url != null && url.length() > 0) {
			builder.setContentUrl(url);
		}
		//Use birthday and gender if available
		if (GardetraUserManager.getInstance().isLoginGardetra()) {
			UserProfileData userData = GardetraUserManager.getInstance().getCurrentUserProfile();
			if (userData != null) {
				//Check if gender is not null before accessing gender
				if (userData.getGenderString() != null && userData.getGenderString().length() > 0) {
					// "f" maps to female and "m" to male; any other non-empty value maps to
					// unknown.
					builder.setGender(userData.gender.equals("f") ? PublisherAdRequest.GENDER_FEMALE
							: userData.gender.equals("m") ? PublisherAdRequest.GENDER_MALE
							: PublisherAdRequest.GENDER_UNKNOWN);
				}
				if (userData.getBirthDateString() != null && userData.getBirthDateString().length() > 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(userData.birthdate);
					// The birthday is rebuilt from year, month and day only, so the result is
					// local midnight of that date.
					builder.setBirthday(new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTime());
				}
			}
		}

		PublisherAdRequest publisherAdRequest = builder.build();
		return publisherAdRequest;
	}

	/**
	 * matches() needs the whole header to fit, so `<u>; rel="related"` gives "u". A header with
	 * extra links or trailing text gives null. The group is non-greedy, so it stops at the first
	 * ">;".
	 */
	public static String getContentURL(String linkHeader){

		// Parsing for a header of the form: <url>; rel="related"

		Pattern myPattern = Pattern.compile("<(.*?)>;\\s*rel=\"related\"");
		Matcher myMatcher = myPattern.matcher(linkHeader);

		if (myMatcher.matches()){
			return myMatcher.group(1);
		}

		return null;
	}

	/**
	 * Each fixed-size helper sets the "s" size value, plus "e" in some, and delegates to
	 * getImageUrl. A null or malformed URL therefore comes back null, and matching third-party
	 * URLs come back unchanged.
	 */
	public static String get25x25cUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "25x25c");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get50x50cUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "50x50c");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get60x60cUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "60x60c");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	/**
	 * The "e" helpers add a second parameter, and both parameters enter the signature and the
	 * output query.
	 */
	public static String get75x75ceUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "75x75c");
		sizeMap.put("e", "75x75");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get100x100eUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "100x100");
		sizeMap.put("e", "100x100");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get100x100cUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "100x100c");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get150x150cUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "150x150c");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get175x175Url(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "175x175");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get200x200cUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "200x200c");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get250x250ceUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "250x250c");
		sizeMap.put("e", "250x250");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get250x250eUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "250x250");
		sizeMap.put("e", "250x250");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get320x320mUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "320x320m");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	public static String get800x600gUrl(String url) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		sizeMap.put("s", "800x600g");
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	// Special version to generate a url using a specific size
	public static String getImageUrlWithSize(String url, int width, int height, String suffix) {
		HashMap<String, String> sizeMap = new HashMap<String, String>();
		// For example, 300, 200 and "c" produce the size value "300x200c" under key "s".
		String size = String.valueOf(width) + "x" + String.valueOf(height) + suffix;
		sizeMap.put("s", size);
		url = GardetraUtils.getImageUrl(url, sizeMap);
		return url;
	}

	/*
	     Builds a signed image url for the requested query parameters.
	     The validation token (sig) is generated as follows:
	     1) Concatenate the token with the path component and any query parameters in the request
	     2) Hash this string using md5
	     3) Take the first 16 characters of the resulting md5 hash
	*/
	static public String getImageUrl(String url, HashMap<String, String> querystring) {

		//Do not encode facebook URLs

		if (url == null || url.contains("graph.facebook.com")) {
			// A null URL is returned as null, and matching URLs are returned untouched, unsigned
			// and without size parameters.
			return url;
		}

		try {

			// A malformed URL lands in the catch at the end and returns null.
			URL imageUrl = new URL(url);
			String protocol = imageUrl.getProtocol();
			String host = imageUrl.getHost();
			// The user-info part of the URL is the signing token that step 3 puts in front of the
			// hash input.
			String userInfo = imageUrl.getUserInfo();
			String queryString = imageUrl.getQuery();
			String timestamp = "";

			HashMap<String, String> queries = new HashMap<String, String>();

			// Query string processing
			if (queryString != null) {
				String[] expressions = queryString.split("[&]");

				for (int i = 0; i < expressions.length; i++) {
					// Check for time stamp parameter
					if (expressions[i].contains("ts")) {
						timestamp = expressions[i];
						continue;
					}

					// Remove signature parameter and replace with new one after processing
					if (expressions[i].contains("sig")) {
						// The old signature is dropped so that a fresh one can be computed over
						// the new parameter set.
						continue;
					} else {
						String[] keyvalue = expressions[i].split("[=]");
						// The remaining pairs are kept by key, and a repeated key keeps its last
						// value. Requested sizes are merged in afterward and override existing
						// keys of the same name.
						queries.put(keyvalue[0], keyvalue[1]);
					}
				}
			}

			// Get path
			String urlpath = imageUrl.getPath();

			// Hash creation

			// Step 1: place values in key value map and add path commands
			StringBuilder sb = new StringBuilder();

			// Add additional query String to def
			queries.putAll(querystring);

			//Sort all the values
			TreeMap<String, String> sorted = new TreeMap<String, String>(queries);

			// Add path commands to map as well
			if (urlpath != null) {
				// The path, without its leading slash, joins the map under key "path" and sorts by
				// that name. Example: token tok, path /a/b.jpg, existing x=1 and new s=50x50c sort
				// as path, s, x and serialize to "toka/b.jpg50x50c1". The first 16 hex characters
				// of its md5 become sig.
				sorted.put("path", urlpath.substring(1, urlpath.length()));
			}

			// Step 2: Serialize sorted map
			for(Map.Entry<String, String> entry : sorted.entrySet()) {
				// Only the values are concatenated, in key order; the keys themselves are not part
				// of the hash input.
				sb.append(entry.getValue());
			}

			// Step 3: Prefix serialized map with token
			sb.insert(0, userInfo);

			// Step 4: Hash and get the first 16 characters
			String hashQuery = md5(sb.toString());

			//Cannot exceed 16 characters
			int length = Math.min(16, hashQuery.length());
			// md5 yields 32 hex characters, so this keeps the first 16.
			hashQuery = hashQuery.substring(0, length);

			// The query is written as sig first, then the saved timestamp, then only the newly
			// requested parameters. Pre-existing parameters other than ts are part of the
			// signature but are not written back.
			StringBuilder query = new StringBuilder();
			query.append("?");

			//Append signature
			query.append("sig=");
			query.append(hashQuery);
			query.append("&");

			//Append timestamp, if any
			if (timestamp.length() > 0) {
				query.append(timestamp);
				query.append("&");
			}

			//Append all params
			for (HashMap.Entry<String, String> entry : querystring.entrySet()) {
				query.append(entry.getKey());
				query.append("=");
				query.append(entry.getValue());
				query.append("&");
			}

			//trim last character (&)
			query.setLength(query.length() - 1);

			//Reconstruct the URL

			URL newUrl = new URL(protocol, host, urlpath + query.toString());
			// The URL is rebuilt from protocol, host and path plus the new query only, so user
			// info and any explicit port do not appear in the result.
			return newUrl.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
     * Generate an md5Digest
     */
	private static String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(in.getBytes());
			byte[] a = digest.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a.length; i++)
			{
				// Adding 0x100 forces three hex digits, and dropping the leading "1" keeps exactly
				// two: 0x0a becomes "10a", then "0a". The input bytes use the platform default
				// charset.
				sb.append(Integer.toString((a[i] & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pairs names with abbreviations by index, and LinkedHashMap keeps the resource order. The
	 * abbreviation array must be at least as long as the names array.
	 */
	public static Map<String, String> getStatesMap() {

		String[] StateNames = GardetraApplication.getInstance().getResources().getStringArray(R.array.state_names);
		String[] StateAbbr = GardetraApplication.getInstance().getResources().getStringArray(R.array.state_abbr);
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < StateNames.length; i++) {
			map.put(StateNames[i], StateAbbr[i]);
		}

		return map;
	}

	/**
	 * Same index pairing and order as getStatesMap, using the province arrays.
	 */
	public static Map<String, String> getProvincesMap() {

		String[] ProvinceNames = GardetraApplication.getInstance().getResources().getStringArray(R.array.province_names);
		String[] ProvinceAbbr = GardetraApplication.getInstance().getResources().getStringArray(R.array.province_abbr);
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < ProvinceNames.length; i++) {
			map.put(ProvinceNames[i], ProvinceAbbr[i]);
		}

		return map;
	}

	/**
	 * Returns the US dollar's symbol as rendered for the default display locale.
	 */
	public static String getCurrency() {
		Locale locale = new Locale("en", "US");
		Currency currency = Currency.getInstance(locale);
		return currency.getSymbol();
	}

	/**
	 * Fixed en-US locale; intToCurrencyWithCents uses it, so currency text ignores the device
	 * locale.
	 */
	public static Locale getLocale() {
		return new Locale("en", "US");
	}

	/*
	Expects a string of the form key1=value1&key2=value2&key3=value3&...
	The first three values are the token id, the tracker id and the question id.
	*/

	public static VestaTemporaryToken parseVestaToken(String pingTokenLong) {
		//First walk the URL and get the temporary ID plus anything else we need

		int endOfToken = pingTokenLong.indexOf("&");
		int questionId = 0;
		try {
			String tokenId = pingTokenLong.substring(pingTokenLong.indexOf("=") + 1, endOfToken);
			//Start at param 1 (the tracker Id and walk down the rest of the Params
			int index = endOfToken + 1;
			endOfToken = pingTokenLong.indexOf("=", index);
			int endOfReference = pingTokenLong.indexOf("&", index);
			String trackerId = pingTokenLong.substring(endOfToken + 1, endOfReference);
			index = endOfReference + 1;
			endOfToken = pingTokenLong.indexOf("=", index);
			endOfReference = pingTokenLong.indexOf("&", index);
			String questionIdString = pingTokenLong.substring(endOfToken + 1, endOfReference);
			try {
				questionId = Integer.valueOf(questionIdString);
			} catch (NumberFormatException e) {
				// ignore lack of reference
			}

			return new VestaTemporaryToken(tokenId, trackerId, questionId);
		} catch (StringIndexOutOfBoundsException sioobe) {
			return null;
		}
	}

	/**
	 * Inflates one_button_dialog, which cannot be cancelled; a null text shows the plus_plan_error
	 * string. A supplied first listener replaces the default handler entirely, so that listener
	 * must dismiss the dialog itself. The default handler dismisses and, when finishCtx is true,
	 * finishes the activity. Nothing is shown if the activity is already finishing.
	 */
	public static void showOneButtonDialog(final Activity ctx, String text, String title, final boolean finishCtx, final View.OnClickListener... onOkListener) {
		final Dialog dialog = new Dialog(ctx);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.one_button_dialog, null);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);

		Button onOk = (Button) view.findViewById(R.id.one_button_dialog_ok_button);
		TextView textView = (TextView) view.findViewById(R.id.one_button_dialog_text);
		textView.setText(text == null ? GardetraApplication.getInstance().getString(R.string.plus_plan_error) : text);

		if (onOkListener != null && onOkListener.length >0){
			onOk.setOnClickListener(onOkListener[0]);
		} else {
			onOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (finishCtx && !ctx.isFinishing()) {
						ctx.finish();
					}
				}
			});
		}

		if (!ctx.isFinishing())
			dialog.show();
	}

	/**
	 * Accepts two body shapes. {"errors":{"message":"m"}} gives "m". Otherwise the first array
	 * element under the first key the iterator yields is used, so {"email":["is taken"]} gives "is
	 * taken". null is returned when neither shape parses.
	 */
	public static String parseErrorMessage(final String str) {
		final String errorMessage = "errors";

		String parsedMessage = null;
		try {
			JSONObject jObject = new JSONObject(str);
			JSONObject jObjectMessage = jObject.getJSONObject(errorMessage);
			parsedMessage = jObjectMessage.getString("message");
		} catch (JSONException e) {
			try {
				JSONObject jObject = new JSONObject(str);
				Iterator it = jObject.keys();
				String key = (String) it.next();
				if (key != null) {
					JSONArray array = jObject.getJSONArray(key);
					parsedMessage = array.get(0).toString();
				}
			} catch (JSONException | NullPointerException ex) {
			}
		}

		return parsedMessage;
	}

	/**
	 * Untitled rounded-corner dialog using the same layout as showOneButtonDialog. Its button only
	 * dismisses, and nothing checks whether the activity is finishing.
	 */
	public static void showSimpleDialog(Context context, String text) {
		final Dialog dialog = new Dialog(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.one_button_dialog, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.bg_rounded_corner);
		((TextView)dialog.findViewById(R.id.one_button_dialog_text)).setText(text);
		Button doneBtn = (Button) dialog.findViewById(R.id.one_button_dialog_ok_button);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Produces "<expires> MM/YY", the address line or lines, then "city, region postal", plus a
	 * final country line unless the code is "us" in any case or null. A four-digit year keeps its
	 * last two digits, and month "3" becomes "03".
	 */
	public static String getSavedCardDescription(CreditCard card){
		StringBuilder stringBuilder = new StringBuilder();
		String expiresString = GardetraApplication.getInstance().getResources().getString(R.string.expires);
		String year = card.getExpYear().substring(card.getExpYear().length() - 2, card.getExpYear().length());
		String month = card.getExpMonth().length() == 1 ? "0" + card.getExpMonth() : card.getExpMonth();
		stringBuilder.append(expiresString).append(" ").append(month).append("/").append(year).append("\n");
		String line1 = card.getAddressOne();
		String line2 = card.getAddressTwo();
		if(line2 != null && !line2.isEmpty()){
			line1 += "\n" + line2;
		}
		line1 += "\n";
		String line2Formatted = card.getCity() + ", "
				+ card.getRegion() + " "
				+ card.getPostalCode();
		String countryCode = card.getCountryCode();
		if(countryCode != null && !countryCode.equalsIgnoreCase("us")){
			line2Formatted += "\n" + countryCode;
		}

		stringBuilder.append(line1).append(line2Formatted);

		return stringBuilder.toString();
	}

	/**
	 * True when the active network is connected or still connecting; false when there is no active
	 * network.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) GardetraApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connMgr.getActiveNetworkInfo();
		return (network != null && network.isConnectedOrConnecting());

	}

	/**
	 * Integer division drops the cents, so 1999 gives "19". Negative amounts give "".
	 */
	public static String convertCentsToDollarsNoDecimal(int cents) {
		String amount = "";
		if (cents < 0){
			return amount;
		}
		else {
			amount += cents / 100;
		}

		return amount;
	}

	/**
	 * 1 gives "st", 2 "nd", 3 "rd"; 11–13 give "th"; 21 "st", 22 "nd", 23 "rd", 31 "st".
	 * Non-positive values give "".
	 */
	public static String getDayOfMonthSuffix(final int n) {
		if (n <= 0) return "";
		if (n >= 11 && n <= 13) {
			return "th";
		}
		switch (n % 10) {
			case 1:  return "st";
			case 2:  return "nd";
			case 3:  return "rd";
			default: return "th";
		}
	}

	/**
	 * Reformats a yyyy-MM-dd string as "MMM d, yyyy" or "MMM yyyy" in en-US. An unparsable input
	 * gives null.
	 */
	public static String formatDate(String dateString, boolean includeDate){
		Date date = GardetraUtils.getDateFromString(dateString);
		String formattedDate = null;
		if (date != null) {
			Locale locale = new Locale("en", "US");
			SimpleDateFormat format = includeDate ? new SimpleDateFormat("MMM d, yyyy", locale) : new SimpleDateFormat("MMM yyyy", locale);
			formattedDate = format.format(date);
		}
		return formattedDate;
	}

	/**
	 * Parses in the default locale and time zone, so the result is local midnight. The parser is
	 * lenient by default and ignores trailing text after the date.
	 */
	public static Date getDateFromString(String dateString) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			// Do nothing, just return null
		}

		return date;
	}

	/**
	 * HOUR is the 12-hour field, so AM_PM must also be zeroed. Without it, an afternoon time would
	 * become noon instead of midnight.
	 */
	private static Calendar getCalendarWithDateOnly() {
		Calendar now = Calendar.getInstance();
		//Clear the time portion so that only dates are compared
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.AM_PM, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now;
	}

	/**
	 * Both dates sit at local midnight, so the same day compares equal and counts as eligible, as
	 * does any earlier date.
	 */
	public static boolean isDateEligible(String date) {
		Date now = getCalendarWithDateOnly().getTime();
		Date startDate = getDateFromString(date);
		return (now.compareTo(startDate) >= 0);
	}

	/**
	 * Loads the font from assets on every call; nothing here caches it.
	 */
	public static Typeface getFontAwesomeTypeface() {
		Typeface tv=Typeface.createFromAsset(GardetraApplication.getInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
		return tv;
	}

	/**
	 * Values below 1000 print as they are. Larger ones scale by K, M, B, T or Q and keep up to two
	 * truncated decimals. 1500 gives "1.5K", 1050 gives "1.05K", 12345 gives "12.3K", 123456 gives
	 * "123K" and 1000 gives "1K". Values from 10^18 up keep factor 1 and print in full.
	 */
	public static String intToHumanReadable(long value) {
		//Cap amount and suffix
		String suffix = "";
		String value_string = "";
		long factor = 1;
		long integer_val = 0;
		long remainder = 0;
		int top_digits = 0;

		if (value <= 0) {
			return "0";
		}
		//if amount < 1000, just return string of value
		double logValue = Math.log10(value);
		// Math.log10 returns exactly n for 10^n, so 1000 falls in the K branch, not here.
		if (logValue < 3) {
			return value_string + value + suffix;
		}

		else if (logValue < 6) {
			suffix = "K";
			factor = 1000;
		}
		else if (logValue < 9) {
			suffix = "M";
			factor = 1000000;
		}
		else if (logValue < 12) {
			suffix = "B";
			factor = 1000000000;
		}
		else if (logValue < 15) {
			suffix = "T";
			factor = 1000000000000L;
		}
		else if (logValue < 18) {
			suffix = "Q";
			factor = 1000000000000000L;
		}

		//Need to return a decimal so either splice the string of a mod with the factor
		integer_val = value / factor;
		remainder = value % factor;

		//Get the number of digits
		top_digits = String.valueOf(integer_val).length();

		if (top_digits >= 3 || remainder == 0) {
			value_string = value_string + integer_val;
			return value_string + suffix;
		}

		// Pad the remainder with leading zeros so its digits read as the decimal fraction
		String temp = String.format(Locale.US, "%0" + (String.valueOf(factor).length() - 1) + "d", remainder);

		// With two leading digits, only one decimal digit is kept, truncated rather than rounded:
		// 12999 gives "12.9K".
		if (top_digits == 2) {
			return value_string + (integer_val) + "." + temp.charAt(0) + suffix;
		}

		if (temp.length() >= 2) {
			value_string = temp.substring(0, 2);
		}
		else {
			value_string = temp.substring(0, 1);
		}

		// With one leading digit, two decimals are kept and a trailing '0' is dropped: remainder
		// 500 gives "50", shown as "1.5K".
		return integer_val + "." + (value_string.charAt(value_string.length() - 1) == '0' ? value_string.substring(0, 1) : value_string) + suffix;
	}

	/**
	 * A null percent shows "n/a" in light gray at normal weight. Otherwise the fraction is scaled
	 * to a percent in bold black, so 0.25 gives "+25%" and 0.125 gives "+12.5%".
	 */
	public static TextView formatPlanBenefitView(TextView view, Float percentValue, String text) {
		String finalText;
		if (percentValue == null) {
			finalText = "n/a\n" + text;
			view.setTypeface(null, Typeface.NORMAL);
			view.setTextColor(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.lightgray));
		} else {
			finalText = "+" + convertFloatToStringNoTrailingZero(percentValue * 100f) + "%\n" + text;
			view.setTypeface(null, Typeface.BOLD);
			view.setTextColor(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.black));
		}
		view.setText(finalText);
		return view;
	}

	/**
	 * The title comes from "title", falling back to the error resource, and the literal "null"
	 * that org.json returns for a JSON null is also replaced. The per-field descriptions come from
	 * getErrorDescriptions and may be null.
	 */
	public static ValidationError getValidationError(JSONObject joo) {
		ValidationError error = new ValidationError(getErrorDescriptions(joo));

		String title;
		try {
			title = joo.getString("title");
		} catch (JSONException | NullPointerException ex) {
			title = GardetraApplication.getInstance().getString(R.string.error);
		}

		if (title == null || title.equalsIgnoreCase("null")) {
			title = GardetraApplication.getInstance().getString(R.string.error);
		}

		String body;
		try {
			body = joo.getString("message");
		} catch (JSONException | NullPointerException ex) {
			// Without a "message" key, parseErrorMessage tries the whole body as either
			// {"errors":{"message":...}} or a first-key array.
			body = parseErrorMessage(joo.toString());
		}

		if (body == null || body.equalsIgnoreCase("null")) {
			try {
				// The second attempt passes only the errors object, so the first field's first
				// message wins: {"errors":{"email":["taken"]}} gives "taken". If that fails, the
				// generic unable_to_process string is used.
				String errorString = joo.getJSONObject("errors").toString();
				body = parseErrorMessage(errorString);

			} catch (JSONException | NullPointerException ex) {
				body = GardetraApplication.getInstance().getString(R.string.unable_to_process);
			}
		}

		error.setTitle(title);
		error.setMessage(body);

		return error;
	}

	/**
	 * Collects each field's messages under "errors", turning every array element into a string and
	 * skipping empty arrays. A missing "errors" key or any field that is not an array discards
	 * everything and returns null.
	 */
	public static ErrorDescriptions getErrorDescriptions(JSONObject joo) {
		ErrorDescriptions descriptions = new ErrorDescriptions();

		try {
			JSONObject jsonObject = joo.getJSONObject("errors");
			Iterator it = jsonObject.keys();
			while(it.hasNext()) {
				String key = (String) it.next();
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				if (jsonArray != null && jsonArray.length() > 0) {
					List<String> messages = new ArrayList<>();
					for (int i=0; i<jsonArray.length(); i++) {
						Object jsonMessage = jsonArray.get(i);
						messages.add(jsonMessage.toString());
					}
					descriptions.addMessages(key, messages);
				}
			}
		} catch (JSONException | NullPointerException ex) {
			descriptions = null;
		}
		return descriptions;
	}


	/**
	 * Pairs rates by index: the i-th JSON rate's "reference" is attached to
	 * shippingLabelRates.get(i), so the list must align with the JSON and be at least as long. The
	 * list is changed in place and returned; a JSON error returns null.
	 */
	public static List<ShippingLabelRate> parseShippingLabelRateReference(List<ShippingLabelRate> shippingLabelRates, JSONArray rates) {
		try {
			for(int i=0; i<rates.length(); i++){
				JSONObject jsonRate = (JSONObject) rates.get(i);
				if (jsonRate.has("reference")) {
					JSONObject reference = jsonRate.getJSONObject("reference");
					ShippingLabelRate rate = shippingLabelRates.get(i);
					Iterator<String> iterator = reference.keys();
					ShippingLabelReference shippingLabelReference = new ShippingLabelReference();
					while (iterator.hasNext()) {
						String key = iterator.next();
						if (key.compareTo("applied_cash") ==0) {
							// Only "applied_cash" is turned into a Money; every other reference
							// value is stored as the raw JSON value.
							shippingLabelReference.addField(key, new Money((JSONObject)reference.get(key)));
						} else {
							shippingLabelReference.addField(key, reference.get(key));
						}
					}
					rate.setReference(shippingLabelReference);
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return shippingLabelRates;
	}

	/**
	 * 426 builds an UpgradeRequiredError without reading the body. 401 and 406 fill their title
	 * and message via initSimpleError, 422 uses the validation parser, and any other code gets a
	 * plain RequestError. Every branch sets the code afterward.
	 */
	public static RequestError getRequestError(int errorCode, JSONObject responseJson) {
		RequestError error;
		switch(errorCode) {
			case 426:
				error = new UpgradeRequiredError();
				break;
			case 401:
				error = getUnauthorizedError(responseJson);
				break;
			case 406:
				error = getNotAcceptableError(responseJson);
				break;
			case 422:
				error = getValidationError(responseJson);
				break;

			default:
				error = new RequestError();
				initSimpleError(responseJson,error);
				break;
		}
		error.setErrorCode(errorCode);
		return error;
	}

	/**
	 * Starts from the resource strings and replaces each one only with a non-empty "title" or
	 * "message". All exceptions, including a null body, are swallowed, so the defaults remain.
	 */
	private static void initSimpleError(JSONObject joo, RequestError e) {
		String title = GardetraApplication.getInstance().getString(R.string.error);
		String body = GardetraApplication.getInstance().getString(R.string.unable_to_process);

		try {
			String parsedResult = joo.getString("title");
			title = (parsedResult == null || parsedResult.isEmpty()) ? title : parsedResult;
		} catch (Exception ex) {
		}
		try {
			String parsedResult = joo.getString("message");
			body = (parsedResult == null || parsedResult.isEmpty()) ? body : parsedResult;
		} catch (Exception ex) {
		}

		e.setTitle(title);
		e.setMessage(body);
	}

	public static NotAcceptableError getNotAcceptableError(JSONObject joo) {
		NotAcceptableError error = new NotAcceptableError();
		initSimpleError(joo, error);
		return error;
	}

	public static UnauthorizedError getUnauthorizedError(JSONObject joo) {
		UnauthorizedError unauthorizedError = new UnauthorizedError();
		initSimpleError(joo, unauthorizedError);
		return unauthorizedError;
	}

	/**
	 * "12.5" gives 1200 + 5 × 10 = 1250, "12.05" gives 1205, ".5" gives 50 and "12" gives 1200. A
	 * parse failure in the decimal branch, such as "12." with empty cents, returns -1. The
	 * no-decimal branch has no catch, so its NumberFormatException reaches the caller.
	 */
	public static int getCashCentsFromString(String amount) {

		int pledgeCents = 0;
		if (amount.contains(".")) {
			try {
				String dollars = amount.substring(0, amount.indexOf("."));
				int centsDollars = (dollars.length() >= 1) ? (Integer.valueOf(dollars) * 100) : 0;
				String cents = amount.substring(amount.indexOf(".") + 1, amount.length());
				int centsCents = (cents.length() > 1) ? (Integer.valueOf(cents)) : (Integer.valueOf(cents) * 10);
				pledgeCents = centsDollars + centsCents;
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		else {
			pledgeCents = Integer.valueOf(amount) * 100;
		}

		return pledgeCents;

	}

	/**
	 * Strips commas and parses, so "1,234,567" gives 1234567. Anything unparsable, including
	 * decimals such as "1.5", gives 0.
	 */
	public static long stringWithCommaToLong(String amount) {

		try {
			amount = amount.replaceAll(",","");
			return Long.parseLong(amount);
		} catch ( NumberFormatException e ) {
			return 0;
		}

	}


	/**
	 * Acts only on views that are not already visible. It starts them at alpha 0 and fades to full
	 * opacity over 400 ms. setListener replaces any listener set earlier on the view's animator.
	 */
	public static void fadeViewIn(final View view) {

		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);

			// Animate the view to full opacity.
			view.animate()
					.alpha(1f)
					.setDuration(400)
					.setListener(new LTAnimatorListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							view.setVisibility(View.VISIBLE);
						}
					});
		}

	}

	/**
	 * Fades to alpha 0 over 200 ms whatever the current visibility, then sets GONE when the flag
	 * is true or INVISIBLE otherwise. Alpha stays 0 afterward; fadeViewIn resets it before showing
	 * the view again.
	 */
	public static void fadeViewOut(final View view, final boolean goneOrInvisible) {
		if (view != null) {

			view.animate()
					.alpha(0f)
					.setDuration(200)
					.setListener(new LTAnimatorListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							if (goneOrInvisible)
								view.setVisibility(View.GONE);
							else
								view.setVisibility(View.INVISIBLE);
						}
					});
		}
	}

	/**
	 * Builds the text by cost kind: "exact", "free", or otherwise a flat rate from
	 * getCostInCurrency, each followed by " (location)". In HTML mode the cost is bold and the
	 * result is prefixed with the mid dot. Otherwise the cost is wrapped in a light-green font
	 * tag. A null shipping gives "", or just the mid dot in HTML mode.
	 */
	public static String getDetailShippingDescription(AuctionShippingCost shipping, boolean isHtml) {
		String shippingString = "";
		if (shipping != null) {
			String shippingCost = shipping.shippingCost;
			String locationNameOnly =  " (" + shipping.locationName + ")";
			switch (shippingCost){
				case "exact":
					// Masking with 0x00ffffff drops the alpha byte, so the hex string holds only
					// the RGB part used as the font color.
					String costString = isHtml ? "<b>" + GardetraApplication.getInstance().getString(R.string.exact_shipping) + "</b>" : "#" + Integer.toHexString(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.light_green) & 0x00ffffff);
					String prefixString = GardetraApplication.getInstance().getString(R.string.winner_pays);
					// In HTML mode costString already holds the bold label. In plain mode it holds
					// the color, which becomes the font tag around the label.
					String prefixedCostString = isHtml ? costString : "<font color=" + costString + ">" + GardetraApplication.getInstance().getString(R.string.exact_shipping) + "</font>";
					String fullString = prefixString + " ";
					fullString += prefixedCostString;
					fullString += locationNameOnly;
					shippingString = fullString;
					break;
				case "free":
					String freeShipping = GardetraApplication.getInstance().getString(R.string.free_shipping);
					String freeShippingLocation = freeShipping + locationNameOnly;
					shippingString = freeShippingLocation;
					break;
				default:
					String shippingFlatRate = GardetraApplication.getInstance().getString(R.string.flat_rate_shipping);
					String shippingPrefixText = GardetraApplication.getInstance().getString(R.string.winner_pays);

					String cost = isHtml ? "<b>" + shipping.getCostInCurrency() + " </b>": "#" + Integer.toHexString(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.light_green) & 0x00ffffff);
					String prefixedCost = isHtml ? cost : "<font color=" + cost + ">" + shipping.getCostInCurrency() + "</font>";
					String costText = shippingPrefixText + " ";
					costText += prefixedCost;
					costText += " " + shippingFlatRate + " " + locationNameOnly;
					shippingString = costText;
					break;
			}
		}
		return isHtml ? (GardetraApplication.getInstance().getString(R.string.mid_dot) + " ") + shippingString : shippingString;
	}

	/**
	 * Without two-decimal mode, three or more digits after the dot cause the last character to be
	 * removed, since the substring includes the dot: "1.234" becomes "1.23". In two-decimal mode a
	 * trailing dot is removed: "12." becomes "12". The cursor moves to the end of the shortened
	 * text.
	 */
	public static void formatToDisplayCurrency(Editable editable, boolean isTwoDecimal, EditText editText) {
		String editTextString = editable.toString();
		if (editTextString.contains(".")) {
			if (!isTwoDecimal) {
				int index = editTextString.indexOf(".");
				String stringAfterDecimal = editTextString.substring(index);
				if (stringAfterDecimal.length() >= 4) {
					editText.setText(editTextString.substring(0, editTextString.length() - 1));
					editText.setSelection(editTextString.length() -1);

				}
			}
			else {
				int index = editTextString.indexOf(".");
				if (index == (editTextString.length() - 1)) {
					editText.setText(editTextString.substring(0, editTextString.length() - 1));
					editText.setSelection(editTextString.length() -1);
				}
			}
		}
	}

	/**
	 * Formats as weekday, month, day, "at", 12-hour time and zone name, using the default locale
	 * and time zone. A null date gives the due_date string.
	 */
	public static String formatPaymentDueDate(Date date) {
		SimpleDateFormat paymentDueFormat = new SimpleDateFormat("E MMM dd 'at' h:mm a zzz");
		return date == null ? GardetraApplication.getInstance().getString(R.string.due_date) : paymentDueFormat.format(date);
	}

	/**
	 * Strips commas and reformats with grouping and at most two decimals, so "1234567.891" gives
	 * "1,234,567.89". On a parse failure the last character is dropped and the parse retried, so
	 * "12a" gives "12"; a single failing character gives "". Separators follow the default locale.
	 */
	public static String formatToCommaThousand(String amount) {
		if (amount.isEmpty()) {return "";}
		DecimalFormat formatter = new DecimalFormat("#,##0.##");
		String amountWithoutComma = amount.replaceAll(",","");
		String displayAmount = "";
		try {
			displayAmount = formatter.format(Double.valueOf(amountWithoutComma));
		} catch ( NumberFormatException e ) {
			if (amountWithoutComma.length() != 1) {
				displayAmount = formatter.format(Double.valueOf(amountWithoutComma.substring(0, amountWithoutComma.length() - 1)));
			}
		}
		return  displayAmount;
	}

	/**
	 * Returns font-tagged HTML: exact shipping in light green, free shipping in gray, and
	 * flat-rate cost in light green, each followed by " (location)". A null shipping gives "".
	 */
	public static String formatShippingOption(AuctionShippingCost shipping) {
		if (shipping != null) {
			String shippingCost = shipping.shippingCost;
			String locationNameOnly =  " (" + shipping.locationName + ")";

			switch (shippingCost) {
				case "exact":
					String exactString = GardetraApplication.getInstance().getString(R.string.exact_shipping_cap);
					exactString += locationNameOnly;
					String preparedString = "#" + Integer.toHexString(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.light_green) & 0x00ffffff);
					exactString = "<font color=" + preparedString + ">" + exactString + "</font>";
					return exactString;
				case "free":
					String freeShipping = GardetraApplication.getInstance().getString(R.string.free_shipping);
					String freeShippingLocation = freeShipping + locationNameOnly;
					String freeShippingPrepared = "#" + Integer.toHexString(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.gray) & 0x00ffffff);
					freeShippingLocation= "<font color=" + freeShippingPrepared + ">" + freeShippingLocation + "</font>";
					return freeShippingLocation;
				default:
					String shippingFlatRate = GardetraApplication.getInstance().getString(R.string.flat_rate_shipping_cap);
					String shippingPrefixText = shipping.getCostInCurrency();
					String flatRateText = shippingPrefixText + " ";
					flatRateText += shippingFlatRate + " " + locationNameOnly;
					String flatRatePrepared = "#" + Integer.toHexString(ContextCompat.getColor(GardetraApplication.getInstance(), R.color.light_green) & 0x00ffffff);
					flatRateText = "<font color=" + flatRatePrepared + ">" + flatRateText + "</font>";
					return flatRateText;
			}
		}

		return "";
	}

	/**
	 * The text is two spaces, the amount and one space, so 25 gives "  25 " of length 5. The left
	 * image covers index 1, the background span covers the digits at 2–3 and the right image
	 * covers the trailing space at 4. Index 0 stays a plain space. The bitmaps are copied as
	 * mutable ARGB_8888, and large picks the bigger drawables.
	 */
	public static SpannableStringBuilder getPropsTagSpan(Context context, Integer amount, boolean large) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("  " + amount.toString() + " ");
		//Set image end spans
		Bitmap leftBitmap;
		if (large) {
			leftBitmap = BitmapFactory.decodeResource(GardetraApplication.getInstance().getResources(), R.drawable.props_tag_big_left).copy(Bitmap.Config.ARGB_8888, true);
		}
		else {
			leftBitmap = BitmapFactory.decodeResource(GardetraApplication.getInstance().getResources(), R.drawable.props_tag_left).copy(Bitmap.Config.ARGB_8888, true);
		}

		Bitmap rightBitmap = large ? BitmapFactory.decodeResource(GardetraApplication.getInstance().getResources(), R.drawable.props_tag_big_right).copy(Bitmap.Config.ARGB_8888, true) : BitmapFactory.decodeResource(GardetraApplication.getInstance().getResources(), R.drawable.props_tag_right).copy(Bitmap.Config.ARGB_8888, true);

		ImageSpan leftSpan = new ImageSpan(context, leftBitmap, ImageSpan.ALIGN_BOTTOM);
		ImageSpan rightSpan = new ImageSpan(context, rightBitmap, ImageSpan.ALIGN_BOTTOM);

		//Set start span of the left props tag end span
		ssb.setSpan(leftSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The background span gets the left bitmap's height, so the amount's backing matches the
		// height of the end images.
		ssb.setSpan(new PropsBackgroundSpan(context, leftBitmap.getHeight()), 2, amount.toString().length() + 2, 0);
		ssb.setSpan(rightSpan, amount.toString().length() +2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ssb;
	}
} // class GardetraUtils
