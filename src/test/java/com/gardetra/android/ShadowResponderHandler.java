package com.gardetra.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * loopj 1.4.4 (the version the client is written against) hands each answer to the main thread
 * through a Handler that holds the app's response handler only weakly, so a garbage collection
 * between the answer and the main looper's turn drops the callback. Robolectric instruments
 * classes as they load and collects often, so tests keep the handler strongly for as long as the
 * Handler lives, as later loopj versions do.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {

	/**
	 * Robolectric sets this to the Handler under construction before __constructor__ runs.
	 */
	@RealObject
	private Object realHandler;

	/**
	 * This field is never read. It only keeps the response handler reachable for as long as this
	 * shadow's Handler lives.
	 */
	@SuppressWarnings("unused")
	private AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		this.responder = responder;
		// The real constructor runs after the strong reference is stored, so the Handler is still
		// built as loopj builds it.
		Shadow.invokeConstructor(realHandler.getClass(), realHandler,
				ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}
}
