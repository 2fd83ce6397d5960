/** Stand-in for the Google Mobile Ads SDK's PublisherAdRequest: the targeting of one banner request. */
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An immutable set of targeting values, made by {@link Builder}. Nothing sends it anywhere: the
 * stand-in ad view never loads an ad.
 */
public final class PublisherAdRequest {

	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	private final List<NetworkExtras> networkExtras;
	private final String contentUrl;
	private final int gender;
	private final Date birthday;

	private PublisherAdRequest(Builder builder) {
		networkExtras = Collections.unmodifiableList(new ArrayList<NetworkExtras>(builder.networkExtras));
		contentUrl = builder.contentUrl;
		gender = builder.gender;
		birthday = builder.birthday;
	}

	/** Collects the targeting values; every setter returns the builder. */
	public static final class Builder {

		private final List<NetworkExtras> networkExtras = new ArrayList<NetworkExtras>();
		private String contentUrl;
		private int gender = GENDER_UNKNOWN;
		private Date birthday;

		public Builder addNetworkExtras(NetworkExtras extras) {
			networkExtras.add(extras);
			return this;
		}

		public Builder setContentUrl(String url) {
			contentUrl = url;
			return this;
		}

		public Builder setGender(int gender) {
			this.gender = gender;
			return this;
		}

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(this);
		}
	}
}
