/*
 * Stand-in for JACOB's Dispatch and for the ELO.office program behind it, for machines without
 * Windows and COM. call and put print one line naming the member and its arguments; call and get
 * answer the system property "<progId>.<member>" when it is set, else a default; the value "fail"
 * makes the member throw, as COM calls do when the program is not ready.
 */
package com.jacob.com;

import java.util.Arrays;

public class Dispatch {

	private final String progId;

	protected Dispatch(String progId) {
		this.progId = progId;
	}

	public static Variant call(Dispatch dispatch, String name, Object... args) {
		System.out.println(dispatch.progId + " " + name + " " + Arrays.toString(args));
		return get(dispatch, name);
	}

	public static Variant get(Dispatch dispatch, String name) {
		final String value = System.getProperty(dispatch.progId + "." + name);
		if ("fail".equals(value)) {
			throw new IllegalStateException(dispatch.progId + " " + name + " failed");
		}
		return new Variant(value != null ? value : defaultValue(name));
	}

	public static void put(Dispatch dispatch, String name, Object value) {
		System.out.println(dispatch.progId + " " + name + " = " + value);
	}

	/**
	 * Logged in as user 1; no document mask set; 0 for the rest, so no edit dialog is open and
	 * nothing is selected.
	 */
	private static String defaultValue(String name) {
		if (name.equals("LoggedIn") || name.equals("ActiveUserId")) {
			return "1";
		}
		if (name.equals("LoadUserName")) {
			return System.getProperty("user.name");
		}
		if (name.equals("QueryOption")) {
			return "";
		}
		return "0";
	}
}
