/*
 * Handles intents from the system push service on the IntentService worker thread, one at a time.
 * When online radio is supported, a scan action registers this app with push and then starts the
 * push service's activation component with this app's package and app id. An account-change action
 * re-evaluates registration and alias against the stored alias. Any other action, a null intent or
 * an unsupported configuration does nothing.
 */
package com.miui.radio.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.miui.radio.utils.Configuration;
import com.xiaomi.music.util.MusicLog;

public class RadioMessageService extends IntentService {
    private static final String TAG = "RadioMessageService";
    private static final String ACTION_SCAN = "com.xiaomi.xmsf.push.SCAN";
    private static final String ACTION_APP_REGISTERED = "com.xiaomi.xmsf.push.APP_REGISTERED";
    private static final String ACTION_ACCOUNT_CHANGE = "com.xiaomi.xmsf.push.ACCOUNT_CHANGE";
    private static final String SOURCE_PACKAGE = "source_package";
    private static final String PACKAGENAME = "com.miui.fmradio";
    private static final String APP_ID = "app_id";
    private static final String COMPONENT = "com.xiaomi.xmsf";
    private static final String COMPONENT_NAME = COMPONENT
            + ".push.service.MiuiPushActivateService";

    public RadioMessageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !Configuration.isSupportOnlineRadio(this)) {
            return;
        }
        String action = intent.getAction();
        MusicLog.d(TAG, RadioPushAppliactionHelper.FUTURE_LOG_PUSH + "onHandleIntent:" + action);
        if (ACTION_SCAN.equals(action)) {
            // Registration is requested before the announcement below is sent.
            RadioPushAppliactionHelper.register(getApplicationContext());
            // This is an explicit intent naming the push service component, so only that service
            // receives it.
            Intent i = new Intent(ACTION_APP_REGISTERED);
            i.setComponent(new ComponentName(COMPONENT, COMPONENT_NAME));
            i.putExtra(SOURCE_PACKAGE, PACKAGENAME);
            i.putExtra(APP_ID, RadioPushAppliactionHelper.APP_ID);
            startService(i);
        } else if (ACTION_ACCOUNT_CHANGE.equals(action)) {
            RadioPushAppliactionHelper.updateRegisterAndAlias(getApplicationContext());
        }
    }
}
