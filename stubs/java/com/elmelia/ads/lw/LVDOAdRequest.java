/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOAdRequest: the targeting of one ad request. */
package com.elmelia.ads.lw;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/**
 * A holder of the targeting values; every value is optional. Nothing sends it anywhere: the
 * stand-in ads never load.
 */
public class LVDOAdRequest {

	public enum LVDOGender {
		MALE,
		FEMALE,
		UNKNOWN
	}

	/** Why a request failed, reported to {@link LVDOAdListener#onFailedToReceiveAd}. */
	public enum LVDOErrorCode {
		INVALID_REQUEST,
		INTERNAL_ERROR,
		NO_FILL,
		NETWORK_ERROR
	}

	private String age;
	private Date birthday;
	private LVDOGender gender;
	private Set<String> keywords;
	private Location location;
	private String maritalStatus;

	public void setAge(String age) {
		this.age = age;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public void setGender(LVDOGender gender) {
		this.gender = gender;
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}
}
