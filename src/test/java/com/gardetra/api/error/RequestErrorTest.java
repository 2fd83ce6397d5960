package com.gardetra.api.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.BidData;

/** Every screen's failure path: an error answer as the client hands it to the caller. */
public class RequestErrorTest extends GardetraTestCase {

	/** What one request handed to its caller, in order. */
	final List<Object> got = new ArrayList<>();

	/** A bid (POST /auctions/55/bids) answered with the status and body; returns what reached the caller. */
	List<Object> bidAnswered(int status, String body) {
		// Answers from an earlier call on this shared list are dropped first.
		got.clear();
		server.route("POST", "/auctions/{id}/bids", status, body);
		GardetraRestClient.placeBid(new GardetraRestClient.BidHandler() {
			@Override
			public void handleSuccess(BidData bid) {
				got.add(bid);
			}

			@Override
			public void handleFailure(RequestError error) {
				got.add(error);
			}

			@Override
			public void handleValidationFailure(ValidationError error) {
				got.add(error);
			}

			@Override
			public void handleFinish() {
				got.add("finish");
			}
		}, 55, BigInteger.TEN);
		// Finish comes last, so once it arrives the list holds everything this request handed
		// over.
		waitFor("the answer", () -> got.contains("finish"));
		return got;
	}

	@Test
	public void aValidationAnswerKeepsItsDescriptions() {
		// no title and no message: the title is the app's own, the message the first under "errors"
		List<Object> got = bidAnswered(422, "{\"title\":null,\"errors\":{\"suspended\":[\"Your account is suspended\"],"
				+ "\"blocked\":[\"Blocked\"],\"credits_needed\":[\"Buy credits to bid\"],\"maximum_bid\":[\"You can bid up to 20 credits\"]}}");
		// One error plus finish means the validation error is not also handed over as a plain
		// failure.
		assertEquals(2, got.size());
		ValidationError error = (ValidationError) got.get(0);
		assertEquals(422, error.getErrorCode());
		// A null title falls back to the app's own error title.
		assertEquals(app.getString(R.string.error), error.getTitle());
		assertEquals("Your account is suspended", error.getMessage());

		// the bid screen picks its handling by these keys
		ErrorDescriptions descriptions = error.getErrorDescriptions();
		// The first tier key found is reported; nothing here is a tier three key.
		assertEquals("suspended", descriptions.getTierOneError());
		assertNull(descriptions.getTierThreeError());
		// credits_needed sets the credit flag, and maximum_bid sets the bid limit flag.
		assertTrue(descriptions.isCreditRequiredError());
		assertTrue(descriptions.isBidExceedLimitError());
		assertFalse(descriptions.isAdditionalBalanceRequiredError());
		assertEquals(Arrays.asList("You can bid up to 20 credits"), descriptions.getErrorMessagesMap().get("maximum_bid"));
	}

	@Test
	public void otherAnswersComeOnceAsRequestErrors() {
		// 406: its own type, with the server's title and message, handed over once
		List<Object> got = bidAnswered(406, "{\"title\":\"Not allowed\",\"message\":\"Bidding is closed\"}");
		assertEquals(2, got.size());
		RequestError error = (RequestError) got.get(0);
		// A 406 comes as its own subclass.
		assertTrue(error instanceof NotAcceptableError);
		assertEquals(406, error.getErrorCode());
		assertEquals("Not allowed", error.getTitle());
		assertEquals("Bidding is closed", error.getMessage());

		// a bare text instead of an object (as a gateway answers): the app's own title and message
		got = bidAnswered(502, "\"Bad gateway\"");
		assertEquals(2, got.size());
		error = (RequestError) got.get(0);
		// A 502 gives the exact base class and no subclass.
		assertEquals(RequestError.class, error.getClass());
		assertEquals(502, error.getErrorCode());
		assertEquals(app.getString(R.string.error), error.getTitle());
		assertEquals(app.getString(R.string.unable_to_process), error.getMessage());
	}

	@Test
	public void aRefusedSignUpShowsTheServersFirstMessage() throws Exception {
		final List<String> messages = new ArrayList<>();
		GardetraRestClient.LoginResultHandler handler = new GardetraRestClient.LoginResultHandler() {
			@Override
			public void handleSuccess(String token, String tokenType) {
				messages.add("signed up");
			}

			@Override
			public void handleFailure(String message) {
				messages.add(message);
			}
		};
		server.route("POST", "/users", 422, "{\"errors\":{\"login\":[\"has already been taken\",\"is too short\"]}}");
		GardetraRestClient.signupGardetra(app, handler, "ann", "s3cret", "ann@mail.example");
		waitFor("the first answer", () -> messages.size() == 1);
		// Only the first message of the first list is passed on.
		assertEquals("has already been taken", messages.get(0));

		// the message may sit deeper, under an object
		server.route("POST", "/users", 429, "{\"ginlimit\":{\"date\":[\"The limit has been exceeded.\"]}}");
		GardetraRestClient.signupGardetra(app, handler, "ann", "s3cret", "ann@mail.example");
		waitFor("the second answer", () -> messages.size() == 2);
		// When nested one level deeper under an object, the first string of the first list is
		// still found.
		assertEquals("The limit has been exceeded.", messages.get(1));
	}
}
