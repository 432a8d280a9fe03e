/*
 * Carries one recognized text result: the recognized string, its translation and romanization, a
 * score with a good-translation flag, the text's on-image Rect and two colors. Setters store
 * values as given with no checks, so the Rect is shared with the caller. equals and hashCode agree
 * on the three strings alone, so two results for the same text compare equal even when their
 * position or score differ.
 */
package com.belvirel.core.api;

import android.graphics.Rect;
import android.text.TextUtils;

import java.util.Arrays;

public class BelvirelTranslation {

	private String recognizedText;
	private String translation;
	private String romanization;

	private int translationScore;
	private boolean goodTranslation;

	/**
	 * Held by reference, so changing the passed Rect afterwards changes this result's location.
	 */
	private Rect textLocation;

	/**
	 * Stored and printed as raw ints; nothing here checks or converts them.
	 */
	private int textColor;
	private int textBackgroundColor;

	public boolean isGoodTranslation() {
		return goodTranslation;
	}

	public void setGoodTranslation(boolean goodTranslation) {
		this.goodTranslation = goodTranslation;
	}

	public String getRecognizedText() {
		return recognizedText;
	}

	public void setRecognizedText(String recognizedText) {
		this.recognizedText = recognizedText;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public String getRomanization() {
		return romanization;
	}

	public void setRomanization(String romanization) {
		this.romanization = romanization;
	}

	public int getTranslationScore() {
		return translationScore;
	}

	public void setTranslationScore(int translationScore) {
		this.translationScore = translationScore;
	}

	public Rect getTextLocation() {
		return textLocation;
	}

	public void setTextLocation(Rect textLocation) {
		this.textLocation = textLocation;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextBackgroundColor() {
		return textBackgroundColor;
	}

	public void setTextBackgroundColor(int textBackgroundColor) {
		this.textBackgroundColor = textBackgroundColor;
	}

	@Override
	public String toString() {
		return "BelvirelTranslation{" +
				"recognizedText='" + recognizedText + '\'' +
				", translation='" + translation + '\'' +
				", romanization='" + romanization + '\'' +
				", translationScore=" + translationScore +
				", goodTranslation=" + goodTranslation +
				", textLocation=" + textLocation +
				", textColor=" + textColor +
				", textBackgroundColor=" + textBackgroundColor +
				'}';
	}

	/**
	 * Equality and the hash code use only translation, recognizedText and romanization, any of
	 * them null. Score, location, good-translation flag and colors are ignored.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == this) {
			return true;
		}

		// Also rejects null, since instanceof is false for it.
		if (!(o instanceof BelvirelTranslation)) {
			return false;
		}

		BelvirelTranslation other = (BelvirelTranslation)o;

		// TextUtils.equals compares contents and treats two nulls as equal, so a missing
		// romanization on both sides still matches.
		return (TextUtils.equals(this.translation, other.getTranslation()) && TextUtils.equals(this.recognizedText, other.getRecognizedText()) &&
				TextUtils.equals(this.romanization, other.getRomanization()));
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects share a hash;
		// Arrays.hashCode accepts null elements.
		return Arrays.hashCode(new Object[] { translation, recognizedText, romanization });
	}
}
