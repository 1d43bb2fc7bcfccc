/*
 * Follows the push flow in a single test. First, RadioMessageService handles a SCAN intent; the
 * test reads the command messages from the app's broadcasts and expects a register and then a
 * set-alias, both with result code 0, and the signed-in account's name stored as push_alias. Next,
 * a message whose content is a JSON-encoded CompleteData goes to the app's receiver, and the
 * activity it starts must carry that item and allow metered use. Last, a message whose content is
 * not an item must start nothing. The main looper is idled after each step, so queued broadcasts
 * and posted work run before anything is checked.
 */
package com.miui.radio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.miui.radio.data.CompleteData;
import com.miui.radio.utils.PreferenceCache;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Push over the push stand-in: the push service's scan registers the app and sets the signed-in
 * account as alias; a pushed item opens the online radio on it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioMessageReceiverTest {

    @Test
    public void registersWithAliasAndAPushedItemOpensTheRadio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account named 1234 is the one whose name must become the alias.
        shadowOf(AccountManager.get(app)).addAccount(new Account("1234", "com.xiaomi"));

        // onHandleIntent is called directly on the created service, so the scan runs synchronously
        // on the test thread.
        Robolectric.buildService(RadioMessageService.class).create().get()
                .onHandleIntent(new Intent("com.xiaomi.xmsf.push.SCAN"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = new ArrayList<>();
        // Only broadcasts carrying a command message are kept, each as "command resultCode", in
        // the order they were sent, since the list comparison depends on order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            MiPushCommandMessage answer = (MiPushCommandMessage) intent.getSerializableExtra(
                    PushMessageReceiver.EXTRA_COMMAND);
            if (answer != null) {
                answers.add(answer.getCommand() + " " + answer.getResultCode());
            }
        }
        assertEquals(List.of("register 0", "set-alias 0"), answers);
        assertEquals("1234", PreferenceCache.getPrefAsString(app, "push_alias"));

        CompleteData item = new CompleteData("501", "Jazz", "VirtualChannel", null);
        // The item's JSON is nested as a string under the "content" key.
        String content = new JSONObject().put("content", JSON.toJSONString(item)).toString();
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(content, "topic", null)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.miui.radio.ui.RadioMainActivity", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("allow_use_metered", false));
        CompleteData opened = started.getParcelableExtra("data");
        assertEquals("501", opened.getCp_id());
        assertEquals("VirtualChannel", opened.getType());

        // a message whose content is no item opens nothing
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("{\"content\":\"[1\"}", "topic", null)));
        // The content "[1" is not a complete JSON array, so no item can be parsed from it.
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier started activity was already consumed, so any new one would show up here.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
