/*
 * Stand-in for JACOB's Variant: the value of a member of the ELO.office stand-in in Dispatch.
 */
package com.jacob.com;

public class Variant {

	private final String value;

	Variant(String value) {
		this.value = value;
	}

	public int getInt() {
		return Integer.parseInt(value.trim());
	}

	public String getString() {
		return value;
	}
}
