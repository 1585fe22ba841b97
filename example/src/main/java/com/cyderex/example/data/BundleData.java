package com.cyderex.example.data;

import java.io.Serializable;

/**
 * Entity BundleData of the example's data model: the message of a key in a locale, which the
 * localization service serves when _i18n stores its bundle in the database.
 */
public class BundleData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer bundleDataOID;
	private String bundleDataLocale;
	private String bundleDataKey;
	private String bundleDataMessage;

	public Integer getBundleDataOID() {
		return bundleDataOID;
	}

	public void setBundleDataOID(Integer bundleDataOID) {
		this.bundleDataOID = bundleDataOID;
	}

	public String getBundleDataLocale() {
		return bundleDataLocale;
	}

	public void setBundleDataLocale(String bundleDataLocale) {
		this.bundleDataLocale = bundleDataLocale;
	}

	public String getBundleDataKey() {
		return bundleDataKey;
	}

	public void setBundleDataKey(String bundleDataKey) {
		this.bundleDataKey = bundleDataKey;
	}

	public String getBundleDataMessage() {
		return bundleDataMessage;
	}

	public void setBundleDataMessage(String bundleDataMessage) {
		this.bundleDataMessage = bundleDataMessage;
	}
}
