package com.gardetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.model.GardetraRewardCategory;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.stub.ApiServer;

/**
 * Every signed-in job: the headers the one shared client puts on each request, so that
 * a signed-in call carries the session and no call keeps another's credentials.
 */
public class GardetraRestClientRequestTest extends GardetraTestCase {

	/**
	 * Results are ignored. Only the headers of the requests that go out are checked.
	 */
	static final GardetraRestClient.LoginResultHandler IGNORED = new GardetraRestClient.LoginResultHandler() {
		@Override
		public void handleSuccess(String token, String tokenType) {
		}
	};

	@Test
	public void eachCallCarriesItsOwnAuthorization() throws Exception {
		// the start-up downloads first: the headers of the shared client are read when a request
		// goes out, so a call made meanwhile would take another's
		waitFor("the start-up downloads", () -> server.last("GET", "/system") != null && server.last("GET", "/ads") != null);

		// signed in: the session token, with the app's key and API version
		signIn();
		ApiServer.Request sent = rewardStore(1);
		assertEquals("Bearer test-token", header(sent, "authorization"));
		assertEquals("test-key", header(sent, "x-client-secret"));
		assertEquals("application/vnd.gardetra.v1+json", header(sent, "accept"));

		// signing in sends the typed credentials in their place
		GardetraRestClient.signinGardetra(app, IGNORED, "ann@mail.example", "s3:cret");
		sent = waitForRequest("POST", "/login");
		// Basic credentials are Base64 of email:password. The password's own colon stays, since
		// the pair splits at the first colon.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ann@mail.example:s3:cret".getBytes(StandardCharsets.UTF_8)),
				header(sent, "authorization"));

		// signing up sends none, though a token is stored and the sign-in's header was set last
		GardetraRestClient.signupGardetra(app, IGNORED, "ann", "s3:cret", "ann@mail.example");
		sent = waitForRequest("POST", "/users");
		assertNull(sent.headers.get("authorization"));
		assertEquals("ann", sent.field("login"));
		assertEquals("s3:cret", sent.field("password"));
		assertEquals("ann@mail.example", sent.field("email"));

		// signed out after a sign-in attempt: the credentials don't go out with the next call
		GardetraUserSessionManager.getInstance().setToken("");
		GardetraRestClient.signinGardetra(app, IGNORED, "ann@mail.example", "wrong");
		waitFor("the second sign-in", () -> server.requests("POST", "/login").size() == 2);
		// The failed sign-in left Basic credentials on the shared client, and this next call must
		// not carry them.
		assertNull(rewardStore(2).headers.get("authorization"));
	}

	@Test
	public void signedInCallsKeepTheTokenWhileCallsWithoutASessionGoOutBesideThem() throws Exception {
		signIn();
		// as on each return to the app: the profile poll and the version check start together
		for (int i = 0; i < 20; i++) {
			GardetraRestClient.getCurrentUserProfile(app, new GardetraRestClient.UserProfileResultHandler() {
				@Override
				public void handleSuccess(UserProfileData profile, String json) {
				}
			});
			GardetraRestClient.getLatestAppVersion(app, new GardetraRestClient.AppVersionResponseHandler() {
				@Override
				public void handleSuccess(String version, String message) {
				}
			});
		}
		waitFor("the profile polls and version checks", () -> server.requests("GET", "/user").size() == 20
				&& server.requests("GET", "/system/version").size() == 20);
		for (ApiServer.Request poll : server.requests("GET", "/user")) {
			assertEquals("Bearer test-token", header(poll, "authorization"));
		}
		for (ApiServer.Request check : server.requests("GET", "/system/version")) {
			assertNull(check.headers.get("authorization"));
		}
	}

	/** Asks for the rewards store (a signed-in call on the shared client); its n-th request. */
	ApiServer.Request rewardStore(int n) throws Exception {
		GardetraRestClient.getRewardCategories(app, new GardetraRestClient.RewardCategoriesHandler() {
			@Override
			public void handleSuccess(GardetraRewardCategory[] categories) {
			}
		});
		waitFor("rewards store request " + n, () -> server.requests("GET", "/rewards_store").size() == n);
		// Requests are counted from the start of the test, so n must be the running total of
		// rewards store calls.
		return server.requests("GET", "/rewards_store").get(n - 1);
	}

	static String header(ApiServer.Request request, String name) {
		List<String> values = request.headers.get(name);
		// Exactly one value is required. A header sent twice, or not at all, fails here instead of
		// being read.
		assertEquals(name, 1, values == null ? 0 : values.size());
		return values.get(0);
	}
}
