package com.autonavi.socolframework.text.format;

/**
 * Formats messages with "{}" placeholders, filled in order with the arguments.
 */
public class MessageFormatter {

	private static final String PLACEHOLDER = "{}";

	/**
	 * Each "{}" takes the next argument's String.valueOf, a Throwable included; placeholders left
	 * without an argument stay as they are, and arguments left without a placeholder are dropped.
	 */
	public static String getFormattedMessage(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return format;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = format.indexOf(PLACEHOLDER, from);
			if (at < 0) {
				break;
			}
			sb.append(format, from, at).append(String.valueOf(arg));
			from = at + PLACEHOLDER.length();
		}
		return sb.append(format, from, format.length()).toString();
	}
}
