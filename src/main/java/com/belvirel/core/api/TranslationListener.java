package com.belvirel.core.api;

import java.util.List;

/**
 * ProcessImageTask calls this only with non-empty lists whose entries have both recognized and
 * translated text.
 */
public interface TranslationListener {
	/*
	 * Notification to indicate that a Belvirel Translation has occurred.
	 */
	public void newTranslations(List<BelvirelTranslation> translations);
}
