/** Stand-in for the legacy AdMob SDK's MediationAdRequest: the targeting data the host passes to an adapter. */
package com.google.ads.mediation;

import android.location.Location;

import com.google.ads.AdRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * A plain holder of the targeting values of one request. Every value may be null.
 */
public class MediationAdRequest {

	private final Date birthday;
	private final AdRequest.Gender gender;
	private final Set<String> keywords;
	private final Location location;

	public MediationAdRequest(Date birthday, AdRequest.Gender gender, Set<String> keywords, Location location) {
		this.birthday = birthday;
		this.gender = gender;
		this.keywords = keywords;
		this.location = location;
	}

	/**
	 * Whole years from the birthday to today, or null when no birthday is known.
	 */
	public Integer getAgeInYears() {
		if (birthday == null) {
			return null;
		}
		Calendar born = Calendar.getInstance();
		born.setTime(birthday);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// Not yet had this year's birthday.
		if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return age;
	}

	public Date getBirthday() {
		return birthday;
	}

	public AdRequest.Gender getGender() {
		return gender;
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	public Location getLocation() {
		return location;
	}
}
