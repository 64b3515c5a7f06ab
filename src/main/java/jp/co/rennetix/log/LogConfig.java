/*
 * Mutable global switches and tag that DebugLog reads on every call.
 */
package jp.co.rennetix.log;

public class LogConfig {
    public static boolean debugEnabled = false;
    public static boolean infoEnabled = false;
	public static String logTag = "TRACE";
}
