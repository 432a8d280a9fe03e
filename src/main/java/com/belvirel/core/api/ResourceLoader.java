package com.belvirel.core.api;

/**
 * Class that contains String arrays to load required resources
 *
 */
public class ResourceLoader {

	// Array of database SQLite files
	public static final String[] DB_ARRAY = {
		"zh-traditional-simplified.enc.sqlite",
		"zh-characters-pinyin.enc.sqlite",
		"zh-en.enc.sqlite",
		"ja-en.enc.sqlite",
		"ja-characters.enc.sqlite",
		"ko-characters.enc.sqlite",
		"ko-en.enc.sqlite"
	};

	// Array of training model files
	public static final String[] TRAINING_ARRAY = {
		"ft.bin",
		// Other ft files for chinese detection
		"gsfCH.bin",
		"lmnCH.bin",
		"lmpCH.bin",
		"prtCH.bin",
		// ocr data files
		"test.bin",
		"testMapping.bin",
		"testMean.bin",
		"lblmnKR.bin",
		"lblmpKR.bin",
		"lbprtKR.bin",
		"lrlmnKR.bin",
		"lrlmpKR.bin",
		"lrprtKR.bin",
		"lblmnJP.bin",
		"lblmpJP.bin",
		"lbprtJP.bin",
		"lrlmnJP.bin",
		"lrlmpJP.bin",
		"lrprtJP.bin",
		// Data files for English OCR.
		"lblmnEN.bin",
		"lblmpEN.bin",
		"lbprtEN.bin",
		"lrlmnEN.bin",
		"lrlmpEN.bin",
		"lrprtEN.bin"
	};
}
