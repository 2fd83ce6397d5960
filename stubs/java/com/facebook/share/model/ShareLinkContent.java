/*
 * Stand-in for Facebook's ShareLinkContent (com.facebook.share.model), part of a sharing service this
 * machine lacks. It is a stand-in: it only holds the link a share would post.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

	private final Uri mContentUrl;
	private final String mContentTitle;
	private final String mContentDescription;

	private ShareLinkContent(Builder builder) {
		mContentUrl = builder.mContentUrl;
		mContentTitle = builder.mContentTitle;
		mContentDescription = builder.mContentDescription;
	}

	@Override
	public String toString() {
		return "ShareLinkContent{" + mContentUrl + ", " + mContentTitle + ", " + mContentDescription + "}";
	}

	public static class Builder {

		private Uri mContentUrl;
		private String mContentTitle;
		private String mContentDescription;

		public Builder setContentUrl(Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			mContentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			mContentDescription = contentDescription;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
