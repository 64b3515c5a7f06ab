/*
 * Writes to the Android log using LogConfig's switches and tag. debug and debugWithTag prefix each
 * message with the calling site, read from the current thread's stack; info logs the message as
 * given.
 */
package jp.co.rennetix.log;

import android.util.Log;

import java.util.regex.Pattern;

public class DebugLog  {

    /**
     * デバッグログの出力.
     *
     * @param message
     */
    public static final void debug(String message) {
        if (LogConfig.debugEnabled) {
            Log.d(LogConfig.logTag, callerLocation() + " " + message);
        }
    }


    /**
     * デバッグログの出力.
     *
     * @param message
     */
    public static final void info(String message) {
        if (LogConfig.infoEnabled) {
            Log.i(LogConfig.logTag, message);
        }
    }
    
    /**
     * デバッグログの出力.
     *
     * @param tag
     * @param message
     */
    public static final void debugWithTag(String tag, String message) {
        if (LogConfig.infoEnabled) {
            Log.d(tag, callerLocation() + " " + message);
        }
    }

    // 呼び出し元の「クラス名#メソッド名(行番号)」を返す
    private static String callerLocation() {
    	// The fixed index 4 counts from the top of the stack, so it points at the caller only when
    	// this is called directly from debug or debugWithTag.
    	StackTraceElement e = Thread.currentThread().getStackTrace()[4];
    	String name = e.getClassName();
    	Pattern pattern = Pattern.compile("[\\.]+");
    	String split[] = pattern.split(name);
    	// Keeps the text after the last dot, so a.b.AlarmActivity becomes
    	// AlarmActivity#onCreate(n).
    	name = split[split.length - 1] + "#" + e.getMethodName() + "(" + e.getLineNumber() + ")";
    	return name;
    }
}
