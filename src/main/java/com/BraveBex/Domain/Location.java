/*
 * Carries a location as a Serializable intent extra and as the data GeofenceRequester turns into a
 * circular geofence, with plain getters and setters.
 */
package com.BraveBex.Domain;

import java.io.Serializable;

/**
 * A row of the zones table: a geofenced circle and the profiles applied on enter and exit. The
 * name is also the geofence's request id.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Centre in degrees, parsed from the text LocationMap reads.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Radius in metres, as passed to setCircularRegion.
	 */
	private float radius;
	/**
	 * Ids of stored profiles, found by name in LocationMap.
	 */
	private int profileEnterId;
	private int profileExitId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getProfileEnterId() {
		return profileEnterId;
	}

	public void setProfileEnterId(int profileEnterId) {
		this.profileEnterId = profileEnterId;
	}

	public int getProfileExitId() {
		return profileExitId;
	}

	public void setProfileExitId(int profileExitId) {
		this.profileExitId = profileExitId;
	}
}
