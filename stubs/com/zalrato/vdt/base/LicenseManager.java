/*
 * Stand-in for the maker's licence-server client. No licence server is part of this runtime, so every checkout
 * is refused, with a message that names the feature; a licence file handed in makes a new instance, which is
 * refused in turn. There is no key.
 */
package com.zalrato.vdt.base;

public class LicenseManager {

	public enum VLMFeature {
		VIVANTEIDE("VivanteIDE");

		private final String feature;

		VLMFeature(String feature) {
			this.feature = feature;
		}

		public String getFeature() {
			return feature;
		}
	}

	private static LicenseManager instance;

	private final String licenseFile;
	private String message = "";

	private LicenseManager(String licenseFile) {
		this.licenseFile = licenseFile;
	}

	public static synchronized LicenseManager getInstance() {
		if (instance == null)
			instance = new LicenseManager(null);
		return instance;
	}

	/** Hands a licence file to the licence manager, which is then a new instance. */
	public static synchronized void installLicense(String licenseFile) {
		instance = new LicenseManager(licenseFile);
	}

	/** Returns 0 when the feature is checked out; it never is. */
	public int checkOutLicense(String feature) {
		message = "No license server granted the feature " + feature
				+ (licenseFile == null ? "" : " with the license file " + licenseFile);
		return -1;
	}

	/** Hours until the checked-out feature expires, or -1 when it is not checked out. */
	public int getExpireTime(String feature) {
		return -1;
	}

	public String getLicCheckMessage() {
		return message;
	}

	/** Nothing is ever checked out, so there is nothing to check in. */
	public void checkInLicense(String feature) {
	}

	public void free() {
	}
}
