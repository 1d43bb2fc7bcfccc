/*
 * Holds constants for log collection: database name, upload endpoint, poll intervals, batch size
 * limit and two log type tags.
 */
package fm.qingting.sdk.db;

public class LogConfig {
	
	public static final String DatabaseName = "qtlogDB";
	public static final String LogApiUrl = "http://logger.example/logger.php";
	
	/**
	 * These limits are mutable statics, so any code can change them at runtime, unlike the final
	 * names.
	 */
	public static long NormalPollInterval = 180000;
	public static long LongerPollInterval = 600000;
	public static int MaxItemNumToSendPerTime = 20;
	
	public static final String TypeLogNetworkError = "LogNetworkError";
	public static final String TypeRemoveLogFail = "RemoveLogFail";

}
