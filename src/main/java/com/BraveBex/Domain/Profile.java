/*
 * Carries a profile's sound settings as a Serializable value with plain getters and setters.
 */
package com.BraveBex.Domain;

import java.io.Serializable;

/**
 * A ringer and media setting. The SSID is only filled in when the profile is read or bound
 * through a router.
 */
public class Profile implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The screens look up a profile's id by this name, so name lookups depend on it.
	 */
	private String name;
	private int ringer_vol;
	private int media_vol;
	private boolean silent;
	private boolean vibrate;
	/**
	 * Unlike the other fields it stays null unless set, as in the name-only Profiles that
	 * AddDateTimeActivity and LocationMap build for an id lookup.
	 */
	private String SSID;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRinger_vol() {
		return ringer_vol;
	}

	public void setRinger_vol(int ringer_vol) {
		this.ringer_vol = ringer_vol;
	}

	public int getMedia_vol() {
		return media_vol;
	}

	public void setMedia_vol(int media_vol) {
		this.media_vol = media_vol;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}
}
