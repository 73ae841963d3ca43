/*
 * Stand-in for Google Play services' Geofence, which no public registry serves: a circle watched
 * for enter and exit, named by its request id, and the builder that makes one.
 */
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1;

	String getRequestId();

	class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitionTypes;
		private Long expiration;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setExpirationDuration(long expiration) {
			this.expiration = expiration;
			return this;
		}

		public Geofence build() {
			if (requestId == null || radius <= 0 || transitionTypes == 0 || expiration == null) {
				throw new IllegalArgumentException("Request id, region, transitions and expiration must be set.");
			}
			// The expiration is only checked for being set and is not kept, so a geofence never
			// expires here, unlike the library, which drops it once its duration has passed.
			return new Circle(requestId, latitude, longitude, radius, transitionTypes);
		}
	}

	/** The geofence that the builder makes; LocationClient reads its region. */
	class Circle implements Geofence {
		final String requestId;
		final double latitude;
		final double longitude;
		final float radius;
		final int transitionTypes;

		Circle(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
			this.requestId = requestId;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.transitionTypes = transitionTypes;
		}

		@Override
		public String getRequestId() {
			return requestId;
		}
	}
}
