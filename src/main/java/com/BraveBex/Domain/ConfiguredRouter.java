/*
 * Holds an SSID and its Profile with plain getters and setters; SsidAdapter reads both for each
 * row.
 */
package com.BraveBex.Domain;

/**
 * A row of the routers page: a stored SSID and the profile bound to it.
 */
public class ConfiguredRouter {

	private String ssid;
	private Profile profile;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
