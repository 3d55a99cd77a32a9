/*
 * Wraps android.util.Log and prefixes each message with the file name and line number of the code
 * that called the wrapper, for example "(App.java:40) removing pre branding data".
 */
package fi.fennovo.goteam.client;

public class Log {
	private static String fmt(String s) {
		StackTraceElement stack[] = Thread.currentThread().getStackTrace();
		String sFmt = "(%1$s:%2$d) %3$s";
		if (stack.length < 5) {
			return String.format(sFmt, "???", 0, s);
		}
		String cls = stack[4].getFileName();
		return String.format(sFmt, cls, stack[4].getLineNumber(), s);
	}
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, fmt(msg));
	}
	public static void e(String tag, String msg, Throwable e) {
		android.util.Log.e(tag, fmt(msg), e);
	}
	public static void w(String tag, String msg) {
		android.util.Log.w(tag, fmt(msg));
	}
	public static void w(String tag, String msg, Throwable e) {
		android.util.Log.w(tag, fmt(msg), e);
	}
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, fmt(msg));
	}
	public static void d(String tag, String msg, Throwable e) {
		android.util.Log.d(tag, fmt(msg), e);
	}
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, fmt(msg));
	}
	public static void v(String tag, String msg) {
		android.util.Log.v(tag, fmt(msg));
	}
}
