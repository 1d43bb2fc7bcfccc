/*
 * Collects message codes, HTTP method names, host URLs, API paths and log type names used when
 * building requests and log uploads.
 */
package fm.qingting.sdk.type;

public class RequestType {
	
		/**
		 * Message code that LogInfo posts with each queued log line and that its handler switches
		 * on.
		 */
		public static final int SEND_LOG = 0;
	   
		public static final String POST_METHOD = "post";

	    public static final String GET_METHOD = "get";
	
		public static final String API_HOST = "http://api2.radio.example";
		
		public static final String LOG_HOST = "http://logger.radio.example";
		
		public static final String API_REGION_HOST = "http://ip.radio.example";

	    public static final int GET_LIST_MEDIACENTER = 1;
	    
	    public static final int GET_LOCAL_REGION = 2;
	    
	    public static final String GET_LIST_MEDIACENTER_API_PATH = "/v6/media/mediacenterlist";
	    
	    public static final String GET_REGION_API_PATH = "";
	    
	    public static final String LOG_PATH = "/logger.php";
	    
	    //分别代表用户分类下的三种日志格式。
	    public static final String BootStrapLog = "xmbootstrap";
	    /**
	     * PlayLog tags the records built by LogInfo.endPlay, and UserLog tags those built by
	     * LogInfo.bootstrap.
	     */
	    public static final String PlayLog = "xmplayinfo";
	    public static final String UserLog = "xmuserv1";
}
