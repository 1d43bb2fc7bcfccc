/*
 * Implements the account backend with the Android AccountManager, limited to accounts of type
 * "com.xiaomi", plus a bound account service for the user's name and avatar. getToken blocks on
 * the AccountManager future and returns null on any failure. The two cookie methods build the same
 * "serviceToken=…; userId=…" string, one as an HTTP header and one as a name-value pair.
 * startAccountInfoRequest resolves the account service by its action, binds to it, asks for name
 * and avatar, reports them, and unbinds.
 */
package com.xiaomi.music.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.xiaomi.accountsdk.account.IXiaomiAccountService;
import com.xiaomi.music.util.MusicLog;

import miui.graphics.BitmapFactory;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public final class XiaomiAccount implements AccountUtils.AccountInterface {

    static String TAG = "AccountUtils";
    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    @Override
    public Account getAccount(Context context) {
        Account acc = null;
        AccountManager am = AccountManager.get(context);
        // Only the first account returned is used; with two accounts, index 0 wins in the order
        // AccountManager gives them.
        Account[] accounts = am.getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            acc = accounts[0];
        }
        return acc;
    }

    /**
     * Not part of the interface; it duplicates AccountUtils.getAccountName.
     */
    public String getAccountName(Context context) {
        Account account = getAccount(context);
        return account!=null ? account.name : null;
    }

    @Override
    public MusicAuthToken getToken(Context context, Account account, String tokenType) {
        MusicAuthToken token = null;
        AccountManager am = AccountManager.get(context);
        AccountManagerFuture<Bundle> result =
                am.getAuthToken(account, tokenType, null, true, null, null);
        String tpnToken;
        try {
            // getResult() blocks until the token arrives. Any exception, such as a cancel, an
            // authenticator failure or an IO error, is logged and makes this method return null.
            tpnToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            MusicLog.e(TAG, "get extToken error: " + e.toString());
            return token;
        }
        token = MusicAuthToken.parse(tpnToken);
        return token;
    }

    @Override
    public Header getCookies(Account account, MusicAuthToken token) {
        String serviceToken = token.getAuthToken();
        String userId = account.name;
        // For example, token "abc" and account name "123" give "Cookie: serviceToken=abc;
        // userId=123".
        Header cookie = new BasicHeader("Cookie", "serviceToken=" + serviceToken +
                "; userId=" + userId);
        return cookie;
    }

    @Override
    public NameValuePair getCookiesAsPair(Account account, MusicAuthToken token) {
        String serviceToken = token.getAuthToken();
        String userId = account.name;
        NameValuePair cookie = new BasicNameValuePair("Cookie", "serviceToken=" + serviceToken +
                "; userId=" + userId);
        return cookie;
    }

    @Override
    public void invalidateToken(Context context, Account account, MusicAuthToken token) {
        AccountManager am = AccountManager.get(context);
        // Drops the token from AccountManager's cache, so the next getToken asks the authenticator
        // again.
        am.invalidateAuthToken(account.type, token.getAuthToken());
    }

    @Override
    public void loginAccount(Activity activity, String accountType,
                             AccountManagerCallback<Bundle> callback) {
        AccountManager am = AccountManager.get(activity);
        // Passing the activity lets AccountManager start the login screen itself; the callback
        // receives the result bundle.
        am.addAccount(accountType, null, null, null, activity, callback, null);
    }


    /**
     * The listener runs once the account service connects, with null title and icon when the
     * account is null or a lookup fails. If no service answers the action or binding fails, it is
     * never called.
     */
    @Override
    public void startAccountInfoRequest(final Context app,
                                        final Account account,
                                        final AccountUtils.AccountIconListener listener) {

        // Handles only one answer: after reporting, it unbinds itself.
        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName claName, IBinder binder) {
                IXiaomiAccountService accountService = IXiaomiAccountService.Stub.asInterface(
                        binder);
                String title = null;
                Bitmap icon = null;


                try {
                    if (account != null) {
                        title = accountService.getUserName(account);
                        // The avatar is fetched only when a user name was found; otherwise both
                        // values stay null.
                        if (title != null) {
                            String file = accountService.getXiaomiAccount(true,
                                    account).getAvatarFileName();
                            ParcelFileDescriptor pfd = accountService.getAvatarFdByFileName(file);
                            if (pfd != null) {
                                // The descriptor is closed in finally even if decoding throws.
                                try {
                                    icon = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                                } finally {
                                    try {
                                        pfd.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Runs on the thread that delivers ServiceConnection callbacks, which is the main
                // thread.
                listener.onInfoReturned(icon, title);
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // The service is resolved by its action alone; the platform binds explicit intents only.
        Intent serviceIntent = new Intent("android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE");
        // No matching service means the method returns without binding.
        ResolveInfo service = app.getPackageManager().resolveService(serviceIntent, 0);
        if (service == null) {
            return;
        }
        serviceIntent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        app.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
    }
}
