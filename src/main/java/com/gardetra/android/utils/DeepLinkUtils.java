package com.gardetra.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gardetra.android.application.AuctionItemActivity;
import com.gardetra.android.application.BadgeDetailsActivity;
import com.gardetra.android.application.BalanceManagementActivity;
import com.gardetra.android.application.BrowseActivity;
import com.gardetra.android.application.CommentsActivity;
import com.gardetra.android.application.CreditHistoryActivity;
import com.gardetra.android.application.FansListActivity;
import com.gardetra.android.application.FeedbackActivity;
import com.gardetra.android.application.GardetraSettingsActivity;
import com.gardetra.android.application.GoalsActivity;
import com.gardetra.android.application.HelpActivity;
import com.gardetra.android.application.HowItWorks;
import com.gardetra.android.application.InviteFriendsActivity;
import com.gardetra.android.application.ListActivity;
import com.gardetra.android.application.MessageItemActivity;
import com.gardetra.android.application.MessageListActivity;
import com.gardetra.android.application.NotificationActivity;
import com.gardetra.android.application.PropsActivity;
import com.gardetra.android.application.PurchaseCreditsActivity;
import com.gardetra.android.application.RedeemGiftCardActivity;
import com.gardetra.android.application.ReloadWalletActivity;
import com.gardetra.android.application.SearchActivity;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.application.UserAuctionsActivity;
import com.gardetra.android.application.UserProfileActivity;
import com.gardetra.android.application.VerificationActivity;
import com.gardetra.android.application.WalletActivity;
import com.gardetra.android.application.WebViewActivity;
import com.gardetra.android.manager.GardetraUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's link-to-screen map. Links come from outside (DeepLinkActivity), from web pages
 * (WebViewActivity) and from the server: notification and transaction "uris", extra drawer
 * navigation, goal prompts and help URLs. A link names a screen the way the API names the
 * resource (gardetra://auctions/12, gardetra://user/notifications); http(s) links open in
 * WebViewActivity. Anything else is unsupported and gives null, which callers use to hide the
 * link or fall back.
 *
 * Supported gardetra links (ids are positive numbers):
 * browse[/explore|featured|popular|ending_soon|nearest|categories|rewards], search,
 * auctions/new, auctions/{id}, auctions/{id}/comments,
 * users/{id}[?login=], users/{id}/auctions?login=, users/{id}/fans, users/{id}/feedbacks,
 * users/{id}/badges/{key},
 * user, user/auctions, user/bids, user/bids/won, user/watchlist, user/feedbacks, user/fans,
 * user/notifications, user/conversations, user/conversations/{id}, user/wallet,
 * user/wallet/offers, user/wallet/reload, user/wallet/{main|store_credit|credits|cash|props}/transactions,
 * user/transactions, user/goals, user/verifications, user/badges/{key}, user/redemptions,
 * user/plus, user/props, credits/buy, invite, settings, help, how_it_works.
 */
public class DeepLinkUtils {
	private static final String TAG = DeepLinkUtils.class.getSimpleName();

	public static final String SCHEME = "gardetra";

	/**
	 * The Intent of the first link the app can open, or null when none can be (or uris is null).
	 */
	public static Intent getFirstSupportedDeepLink(Context context, String[] uris) {
		if (uris == null) {
			return null;
		}
		// Order matters: the first supported link wins. A null entry gives null and is skipped.
		for (String uri : uris) {
			Intent intent = buildIntentFromDeepLink(context, uri);
			if (intent != null) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * The Intent that opens link's screen, or null when the link is not one the app knows.
	 */
	public static Intent buildIntentFromDeepLink(Context context, String link) {
		if (link == null) {
			return null;
		}
		// Trimmed so surrounding spaces in server text don't hide the scheme.
		link = link.trim();
		String scheme = Uri.parse(link).getScheme();
		if (scheme == null) {
			return null;
		}
		// The scheme is compared case-insensitively, so "HTTPS:" and "Gardetra:" are accepted.
		scheme = scheme.toLowerCase(Locale.US);

		if (scheme.equals("http") || scheme.equals("https")) {
			Intent intent = new Intent(context, WebViewActivity.class);
			// The trimmed link is passed as it is, with its original casing.
			intent.putExtra(WebViewActivity.KEY_URL_INTENT, link);
			return intent;
		}
		if (!scheme.equals(SCHEME)) {
			return null;
		}

		// "gardetra:auctions/12" and "gardetra:///auctions/12" read as "gardetra://auctions/12".
		String rest = link.substring(scheme.length() + 1);
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		Uri uri = Uri.parse(SCHEME + "://" + rest);
		// "gardetra:" with nothing after it has no host and is unsupported.
		if (uri.getHost() == null) {
			return null;
		}
		List<String> path = new ArrayList<String>();
		path.add(uri.getHost().toLowerCase(Locale.US));
		path.addAll(uri.getPathSegments());

		// Unsupported links are logged here; callers only see null.
		Intent intent = buildIntent(context, uri, path);
		if (intent == null) {
			GardetraUtils.logv(TAG, "unsupported deep link: " + link);
		}
		return intent;
	}

	private static Intent buildIntent(Context context, Uri uri, List<String> path) {
		String screen = path.get(0);
		int size = path.size();

		if (screen.equals("browse")) {
			Intent intent = new Intent(context, BrowseActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an open Browse screen and drops the screens
			// above it, instead of stacking another Browse.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (size == 2) {
				// Matched case-insensitively against the BrowseType names; an unknown name makes
				// the whole link unsupported.
				BrowseActivity.BrowseType type = browseType(path.get(1));
				if (type == null) {
					return null;
				}
				intent.putExtra("browseType", type);
			}
			// "browse" alone opens the default list. Three or more segments are unsupported.
			return size <= 2 ? intent : null;
		}
		// Search takes no further segments.
		if (screen.equals("search") && size == 1) {
			Intent intent = new Intent(context, SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return intent;
		}
		if (screen.equals("auctions") && size >= 2) {
			return auctionIntent(context, path);
		}
		if (screen.equals("users") && size >= 2) {
			return otherUserIntent(context, uri, path);
		}
		if (screen.equals("user")) {
			return currentUserIntent(context, path);
		}
		if (screen.equals("credits") && size == 2 && path.get(1).equals("buy")) {
			return new Intent(context, PurchaseCreditsActivity.class);
		}
		// Each of these screens is reached only by the bare name; any extra segment makes the link
		// unsupported.
		if (size == 1) {
			if (screen.equals("invite")) {
				return new Intent(context, InviteFriendsActivity.class);
			} else if (screen.equals("settings")) {
				return new Intent(context, GardetraSettingsActivity.class);
			} else if (screen.equals("help")) {
				return new Intent(context, HelpActivity.class);
			} else if (screen.equals("how_it_works")) {
				return new Intent(context, HowItWorks.class);
			}
		}
		return null;
	}

	/**
	 * auctions/new (list an item, as the drawer does), auctions/{id}, auctions/{id}/comments.
	 */
	private static Intent auctionIntent(Context context, List<String> path) {
		// "new" is checked first because it is not a number and would fail the id check.
		if (path.size() == 2 && path.get(1).equals("new")) {
			Intent intent = new Intent(context, ListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("new", true);
			return intent;
		}
		// A non-number, zero or negative id gives null. A number too large for an int also fails,
		// because parseId returns 0.
		int auctionId = parseId(path.get(1));
		if (auctionId <= 0) {
			return null;
		}
		if (path.size() == 2) {
			Intent intent = new Intent(context, AuctionItemActivity.class);
			intent.putExtra("auctionId", auctionId);
			return intent;
		}
		if (path.size() == 3 && path.get(2).equals("comments")) {
			// No auction screen lies beneath, so the comments screen is told to open one when the
			// user taps the auction.
			Intent intent = new Intent(context, CommentsActivity.class);
			intent.putExtra("auctionId", auctionId);
			intent.putExtra("isFromPush", true);
			return intent;
		}
		return null;
	}

	/**
	 * users/{id}[?login=], users/{id}/auctions?login=, users/{id}/fans, users/{id}/feedbacks,
	 * users/{id}/badges/{key}.
	 */
	private static Intent otherUserIntent(Context context, Uri uri, List<String> path) {
		int userId = parseId(path.get(1));
		if (userId <= 0) {
			return null;
		}
		// The login is read from the query for every users/{id} link, but only the profile and
		// auction list use it.
		String login = uri.getQueryParameter("login");
		if (path.size() == 2) {
			Intent intent = new Intent(context, UserProfileActivity.class);
			intent.putExtra("userId", userId);
			// An empty login is not put in the intent.
			if (login != null && login.length() > 0) {
				intent.putExtra("login", login);
			}
			return intent;
		}
		String what = path.get(2);
		if (path.size() == 3) {
			if (what.equals("auctions")) {
				// The auction list shows the logged-in user's own auctions when it has no login,
				// so another user's list needs one.
				if (login == null || login.length() == 0) {
					return null;
				}
				Intent intent = new Intent(context, UserAuctionsActivity.class);
				intent.putExtra("login", login);
				intent.putExtra("userId", userId);
				intent.putExtra("listType", UserAuctionsActivity.LIST_TYPE_USER_AUCTIONS);
				return intent;
			} else if (what.equals("fans")) {
				Intent intent = new Intent(context, FansListActivity.class);
				intent.putExtra("userId", userId);
				return intent;
			} else if (what.equals("feedbacks")) {
				Intent intent = new Intent(context, FeedbackActivity.class);
				intent.putExtra("userId", userId);
				return intent;
			}
		}
		// The badge key is passed on as given, without checking it.
		if (path.size() == 4 && what.equals("badges")) {
			Intent intent = new Intent(context, BadgeDetailsActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("key", path.get(3));
			return intent;
		}
		return null;
	}

	/**
	 * user and user/... : the logged-in user's own screens.
	 */
	private static Intent currentUserIntent(Context context, List<String> path) {
		int size = path.size();
		if (size == 1) {
			// UserProfileActivity without a userId shows the logged-in user (or asks to sign up).
			return new Intent(context, UserProfileActivity.class);
		}
		String what = path.get(1);

		if (size == 2) {
			if (what.equals("auctions")) {
				return userAuctionsIntent(context, UserAuctionsActivity.LIST_TYPE_SELL);
			} else if (what.equals("bids")) {
				return userAuctionsIntent(context, UserAuctionsActivity.LIST_TYPE_BID);
			} else if (what.equals("watchlist")) {
				return userAuctionsIntent(context, UserAuctionsActivity.LIST_TYPE_WATCH);
			} else if (what.equals("feedbacks")) {
				return userAuctionsIntent(context, UserAuctionsActivity.LIST_TYPE_FEEDBACK);
			} else if (what.equals("fans")) {
				GardetraUserManager userManager = GardetraUserManager.getInstance();
				// The own fans list needs the logged-in user's id. With no login the link is
				// unsupported, so callers hide it or fall back.
				if (userManager == null || !userManager.isLoginGardetra()) {
					return null;
				}
				// isFromPush gives the own Fans / Fan Of lists.
				Intent intent = new Intent(context, FansListActivity.class);
				intent.putExtra("userId", userManager.UserId());
				intent.putExtra("isFromPush", true);
				return intent;
			} else if (what.equals("notifications")) {
				return new Intent(context, NotificationActivity.class);
			} else if (what.equals("conversations")) {
				return new Intent(context, MessageListActivity.class);
			} else if (what.equals("wallet")) {
				return new Intent(context, WalletActivity.class);
			} else if (what.equals("transactions")) {
				return new Intent(context, CreditHistoryActivity.class);
			} else if (what.equals("goals")) {
				return new Intent(context, GoalsActivity.class);
			} else if (what.equals("verifications")) {
				return new Intent(context, VerificationActivity.class);
			} else if (what.equals("redemptions")) {
				return new Intent(context, RedeemGiftCardActivity.class);
			} else if (what.equals("plus")) {
				return new Intent(context, SubscriptionActivity.class);
			} else if (what.equals("props")) {
				return new Intent(context, PropsActivity.class);
			}
			return null;
		}

		String item = path.get(2);
		if (size == 3) {
			// userAuctionsIntent never returns null, so the extra can be added directly.
			if (what.equals("bids") && item.equals("won")) {
				Intent intent = userAuctionsIntent(context, UserAuctionsActivity.LIST_TYPE_BID);
				intent.putExtra("show_won_items", true);
				return intent;
			} else if (what.equals("conversations")) {
				// Same id rules as auctions: a non-number, zero or negative id gives null.
				int messageId = parseId(item);
				if (messageId <= 0) {
					return null;
				}
				Intent intent = new Intent(context, MessageItemActivity.class);
				intent.putExtra("messageId", messageId);
				return intent;
			} else if (what.equals("wallet") && item.equals("offers")) {
				Intent intent = new Intent(context, WalletActivity.class);
				intent.putExtra("offer_push", true);
				return intent;
			} else if (what.equals("wallet") && item.equals("reload")) {
				return new Intent(context, ReloadWalletActivity.class);
			} else if (what.equals("badges")) {
				// BadgeDetailsActivity without a userId looks the badge up for the logged-in user.
				Intent intent = new Intent(context, BadgeDetailsActivity.class);
				intent.putExtra("key", item);
				return intent;
			}
			return null;
		}

		// The only four-segment user link. Anything deeper is unsupported.
		if (size == 4 && what.equals("wallet") && path.get(3).equals("transactions")) {
			// Must equal one of the BalanceManagementActivity type values exactly, case included.
			String type = transactionType(item);
			if (type == null) {
				return null;
			}
			Intent intent = new Intent(context, BalanceManagementActivity.class);
			intent.putExtra(BalanceManagementActivity.KEY_TRANSACTION_TYPE_INTENT, type);
			return intent;
		}
		return null;
	}

	private static Intent userAuctionsIntent(Context context, int listType) {
		// Without a login the list is the logged-in user's.
		Intent intent = new Intent(context, UserAuctionsActivity.class);
		intent.putExtra("listType", listType);
		return intent;
	}

	private static BrowseActivity.BrowseType browseType(String name) {
		for (BrowseActivity.BrowseType type : BrowseActivity.BrowseType.values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}

	private static String transactionType(String name) {
		// Only these five types are accepted.
		String[] types = {
				BalanceManagementActivity.TRANSACTION_TYPE_MAIN,
				BalanceManagementActivity.TRANSACTION_TYPE_STORE_CREDIT,
				BalanceManagementActivity.TRANSACTION_TYPE_CREDIT,
				BalanceManagementActivity.TRANSACTION_TYPE_CASH,
				BalanceManagementActivity.TRANSACTION_TYPE_PROPS
		};
		for (String type : types) {
			if (type.equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The id in a path segment, or 0 when it is not a number.
	 */
	private static int parseId(String segment) {
		// parseInt accepts a leading sign, so "-5" gives -5, which callers reject as not positive.
		// Overflow gives 0 through the catch.
		try {
			return Integer.parseInt(segment);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
