/*
 * Base type for the share content classes; it holds no data, only service names that serve as keys
 * when share content is looked up by service, as ReferralInfo does.
 */
package com.gardetra.api.model.referral;

public class LTShareContent {

    // String constants
    public static final String EMAIL_SERVICE_NAME = "email";
    public static final String SMS_SERVICE_NAME = "sms";
    public static final String TWITTER_SERVICE_NAME = "twitter";
    public static final String FB_SERVICE_NAME = "facebook";
    public static final String DEFAULT_SERVICE_NAME = "default";

}
