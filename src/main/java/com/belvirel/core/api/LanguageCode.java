/*
 * Names the three supported source languages, each translated to English; the numeric index picks
 * the source language name.
 */
package com.belvirel.core.api;

public enum LanguageCode {

	CHtoEN(0),
	JPtoEN(1),
	KRtoEN(2);

	final private int index;

	private LanguageCode(int langIndex) {

		index = langIndex;
	}

	public String getSourceLanguage() {

		String sourceLanguage = "";

		switch (index) {

		case 0:
			sourceLanguage = "Chinese";
			break;
		case 1:
			sourceLanguage = "Japanese";
			break;
		case 2:
			sourceLanguage = "Korean";
			break;
		// Unreachable for the three constants; any other index falls back to Chinese.
		default:
			sourceLanguage = "Chinese";
			break;
		}

		return sourceLanguage;
	}

	public String getTargetLanguage() {

		return "English";
	}
}
