/*
 * Builds quoted, comma-separated log lines for start-up and play sessions and queues them for
 * upload on a background thread. A lazily created singleton holds device and session state. init
 * must run first so the device id exists. beginPlay records a session start that endPlay turns
 * into a duration record, and sendLog wraps each line in a message. A handler on a shared
 * HandlerThread takes that message and forwards the line to LogModule.
 */
package fm.qingting.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import fm.qingting.sdk.logmodule.LogModule;
import fm.qingting.sdk.mediacenter.DeviceInfo;
import fm.qingting.sdk.type.RequestType;

import java.util.HashMap;
import java.util.Map;

public class LogInfo {
	
	/**
	 * Started in the static block before any instance exists, so its looper is ready when
	 * loadHandler is built.
	 */
	private static HandlerThread t = new HandlerThread("MediaCenter_Thread");
	
	static {
		t.start();
	}
	
	private Context mContext;
	
	private String mCarrier, mAppVersion, mOsVersion, mMobile, mDeviceId;
	
	private String mLocation;
	
	/**
	 * Makes init run once: LogModule setup and the device id lookup happen on the first call, and
	 * later contexts are ignored.
	 */
	private boolean hasInit = false;
	
	private int mCategoryId, mChannelId, mProgramId, mCType;
	
	private int mNetType;
	
	private long mBeginPlayTime = 0;
	
	public void setCommonLogInfo(String carrier, String appversion, String osvesion, String mobile) {
		mCarrier = carrier;
		mAppVersion = appversion;
		mOsVersion = osvesion;
		mMobile = mobile;
	}

  	public void setNetType(int netType){
		mNetType = netType;
	}

	public void setLocation(String location) {
		mLocation = location;
	}
	
	public static LogInfo _instance;
	
	public static LogInfo getInstance() {
		if (_instance == null) {
			_instance = new LogInfo();
		}
		
		return _instance;
	}
	
	private LogInfo() {
	}
	
	public void init(Context context) {
		if (!hasInit) {
			hasInit = true;
			mContext = context;
			LogModule.getInstance().init(context);
			buildDeviceId();
		}
	}
	
	private void buildDeviceId()
	{
		mDeviceId = DeviceInfo.getUniqueId(mContext);
	}
	
	public void bootstrap() {
		// No record is sent while the device id is null, for example before init.
		if (mDeviceId != null) {
			String log = "";
			log += "\"" + mDeviceId + "\"";
			
			// Times are in Unix seconds, so a record is the quoted id, a comma and the quoted
			// seconds, ending in a newline.
			long time = System.currentTimeMillis()/1000;
			log += ",\"" + time + "\"";
			
			log += "\n";
			sendLog(RequestType.UserLog, log);
		}
	}
	
	public void beginPlay(int categoryId, int channelId, int programId, int ctype) {
		mBeginPlayTime = System.currentTimeMillis()/1000;
		mCategoryId = categoryId;
		mChannelId = channelId;
		mProgramId = programId;
		mCType = ctype;
	}
	
	public void endPlay() {
		long endTime = System.currentTimeMillis()/1000;
		// Example: a start at 1000 s and an end at 1090 s give 90. Zero, negative, over 86400
		// seconds or channel 0 send nothing. A second endPlay without beginPlay measures from 0,
		// which exceeds a day, so the record is dropped.
		long duration = endTime - mBeginPlayTime;
		mBeginPlayTime = 0;
		if (duration > 0 && duration <= 24 * 60 * 60 && mChannelId != 0) {
			String log = "";
			log += "\"" + mDeviceId + "\"";
			log += ",\"" + mCategoryId + "\"";
			log += ",\"" + mChannelId + "\"";
			log += ",\"" + mProgramId + "\"";
			log += ",\"" + mCType + "\"";
			
			log += ",\"" + duration + "\"";
			log += "\n";
			sendLog(RequestType.PlayLog, log);
		}
	}
	
	/**
	 * Bound to the background thread's looper, so handleMessage runs there and not on the caller's
	 * thread.
	 */
	private LoadHandler loadHandler = new LoadHandler(t.getLooper());
	
	public void sendLog(String type, String log) {
		if (type == null || log == null)
			return;
		
		Message msg = new Message();
		msg.what = RequestType.SEND_LOG;
		
		// The type and the line travel together as msg.obj, and the handler reads them back under
		// the keys type and log.
		Map<String, Object> maplog = new HashMap<String, Object>();
		maplog.put("type", type);
		maplog.put("log", log);
		
		msg.obj = maplog;
		
		log("sendlog = " + type + " " + log);
		loadHandler.sendMessage(msg);
	}

	public class LoadHandler extends Handler {
		public LoadHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg){
			if (msg == null){
				return;
			}
			
			switch (msg.what) {
			
			case RequestType.SEND_LOG: {
				Map<String, Object> maplog = (Map<String, Object>)msg.obj;
				
				if (maplog != null) {
					String type = (String)maplog.get("type");
					String log = (String)maplog.get("log");
					log("type " + type + " " + log);
					// Delivery is left to LogModule and runs on the background thread.
					LogModule.getInstance().send(type, log);
				}
				
				break;
			}
			
			}
		}
	}
	
	// Debug output is disabled.
	private static void log(String message){
	}
}
