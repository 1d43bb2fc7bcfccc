package com.xiaomi.music.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

    @Test
    public void noAccountIsNotLoggedInAndTheAccountServiceKnowsNoName() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(AccountUtils.getAccount(context));
        assertNull(AccountUtils.getAccountName(context));

        Account account = new Account("1234", "com.xiaomi");
        shadowOf(AccountManager.get(context)).addAccount(account);
        assertEquals("1234", AccountUtils.getAccountName(context));

        // The host's account service, answered by the stand-in: it holds no such user.
        ComponentName service = new ComponentName("com.example.account", "AccountService");
        Intent bind = new Intent("android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(bind.getAction()));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind.setComponent(service), service, new Binder());
        final String[] title = {"unanswered"};
        AccountUtils.startAccountInfoRequest(context, account, new AccountUtils.AccountIconListener() {
            @Override
            public void onInfoReturned(Bitmap icon, String name) {
                title[0] = name;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(title[0]);
    }
}
