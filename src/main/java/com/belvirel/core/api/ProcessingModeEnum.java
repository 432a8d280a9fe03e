/*
 * Lists the processing modes, each with a fixed int value returned by getValue.
 */
package com.belvirel.core.api;

public enum ProcessingModeEnum {

	SINGLE_LINE(0),
	MULTI_LINE(1),
	PHOTO(2);

	private final int value;

	private ProcessingModeEnum(int value) {

		this.value = value;
	}

	public int getValue() {

		return value;
	}
}
