package com.belvirel.core.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum representing all the possible error and success codes that license validation can return.
 */
public enum LicenseValidationResultEnum {

	// No details available on license failure.
	NONE(0),
	// Could not read license. Make sure Belvirel.license is included in src/main/assets in your project.
	READING_LICENSE_FAILURE(1),
	// Could not read signature. Make sure sign.bin is included in src/main/assets in your project.
	READING_SIGNATURE_FAILURE(2),
	// Could not read key. Make sure public.key is included in src/main/assets in your project.
	READING_PUBLIC_KEY_FAILURE(3),
	// Could not use license, signature, or key. Make sure these are genuine files from the vendor and have not been
	// tampered with.
	USING_LICENSE_SIGNATURE_PUBLIC_KEY_FAILURE(4),
	// Invalid expiration date.
	LICENSE_EXP_DATE_INVALID(5),
	// License expired.
	LICENSE_EXPIRED(6),
	// License is valid.
	SUCCESS(7);

	/**
	 * These messages mirror the constant comments. getMessageFromInt matches on the integer codes,
	 * so a new constant also needs a case there.
	 */
	private static final String noDetailsMessage = "No details available on license failure.";
	private static final String licenseReadFailureMessage =
			"Could not read license. Make sure Belvirel.license is " + "included in src/main/assets in your project.";
	private static final String signatureReadFailureMessage =
			"Could not read signature. Make sure sign.bin is " + "included in src/main/assets in your project.";
	private static final String keyReadFailureMessage =
			"Could not read key. Make sure public.key is included " + "in src/main/assets in your project.";
	private static final String licenseUseFailureMessage = "Could not use license, signature, or key. Make sure these "
			+ "are genuine files from Examplesoft and have not been tampered with.";
	private static final String invalidExpirationMessage = "Invalid expiration date.";
	private static final String licenseExpiredMessage = "License expired.";
	private static final String licenseValidMessage = "License is valid.";

	private final int value;
	/**
	 * Enum constants are created before this static block runs, so values() is complete here.
	 * Codes must stay unique, or a later constant overwrites an earlier one.
	 */
	private static final Map<Integer, LicenseValidationResultEnum> valueMap = new HashMap<Integer, LicenseValidationResultEnum>();
	static {
		for (LicenseValidationResultEnum lvre : LicenseValidationResultEnum.values()) {
			valueMap.put(lvre.value, lvre);
		}
	}

	private LicenseValidationResultEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Static method to map integers to their corresponding enum type.
	 *
	 * @param code
	 *            int to map to enum type.
	 * @return Mapped enum.
	 */
	public static LicenseValidationResultEnum fromInt(int code) {
		// An unknown code maps to NONE. For example, fromInt(42) gives NONE.
		LicenseValidationResultEnum lvre = valueMap.get(code);
		return (lvre == null) ? NONE : lvre;
	}

	/**
	 * Static method to map an integer to its corresponding enum message.
	 *
	 * @param code
	 *            int to map to enum's message.
	 * @return Mapped enum message.
	 */
	public static String getMessageFromInt(int code) {
		// An unknown code returns an empty string, unlike fromInt, which falls back to NONE.
		String message = "";
		switch (code) {
		case 0:
			message = noDetailsMessage;
			break;
		case 1:
			message = licenseReadFailureMessage;
			break;
		case 2:
			message = signatureReadFailureMessage;
			break;
		case 3:
			message = keyReadFailureMessage;
			break;
		case 4:
			message = licenseUseFailureMessage;
			break;
		case 5:
			message = invalidExpirationMessage;
			break;
		case 6:
			message = licenseExpiredMessage;
			break;
		case 7:
			message = licenseValidMessage;
			break;
		default:
			break;
		}
		return message;
	}
}
