/*
 * Stand-in for the ad library's AdRequest (stubs/ads, named in the README): the app asks for ads,
 * this project serves none. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
