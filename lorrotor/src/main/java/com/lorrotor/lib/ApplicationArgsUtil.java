package com.lorrotor.lib;

public class ApplicationArgsUtil {

	private static final String DATA = "-data";

	/**
	 * The workspace named by "-data &lt;path&gt;" among the launcher's own arguments, or null.
	 */
	public static String getLorrotorWorkspace(String[] args) {
		if (args == null) {
			return null;
		}
		for (int i = 0; i < args.length - 1; i++) {
			if (DATA.equals(args[i])) {
				return args[i + 1];
			}
		}
		return null;
	}
}
