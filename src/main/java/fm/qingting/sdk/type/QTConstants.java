/*
 * Holds shared constants: two channel-kind codes, stream-mode keys for playing and downloading, a
 * media-center receive code and an intent action name.
 */
package fm.qingting.sdk.type;

public class QTConstants {
	public static final int LIVE_CHANNEL = 0;
	public static final int VIRTUAL_CHANNEL = 1;
	
	public static final String LIVE_CHANNEL_PLAY = "radiohls";
	public static final String LIVE_CHANNEL_DOWNLOAD = "radiodownload";
	public static final String VIRUTAL_CHANNEL_PLAY = "virutalchannel";
	
	public static final int QT_RECV_MEDIACENTER = 0; 
	
	public static final String RESULT_INTENT = "fm.qingting.sdk.notification";
}
