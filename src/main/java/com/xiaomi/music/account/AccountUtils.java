/*
 * Offers a static entry point for account operations. Each method forwards to one lazily created
 * AccountInterface, which the shown code always makes a XiaomiAccount. The interface lets a
 * different backend stand behind the same calls; AccountMock is one such backend that returns null
 * and does nothing. getAccountName is built on getAccount rather than forwarded.
 */
package com.xiaomi.music.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public abstract class AccountUtils {


    static String TAG = "AccountUtils";
    /**
     * Created once on first use and kept for the life of the process.
     */
    private static AccountInterface sAccountInterface = null;

    /**
     * Synchronized so that concurrent first callers share a single instance.
     */
    private static synchronized AccountUtils.AccountInterface getAccountInterface() {
        if (sAccountInterface == null) {
            sAccountInterface = new XiaomiAccount();
        }
        return sAccountInterface;
    }

    public static Account getAccount(Context context) {
        return getAccountInterface().getAccount(context);
    }

    public static String getAccountName(Context context) {

        Account account = getAccount(context);
        // Null when no account is present.
        return account!=null ? account.name : null;
    }

    public static MusicAuthToken getToken(Context context, Account account, String tokenType) {
        return getAccountInterface().getToken(context, account, tokenType);
    }

    /**
     * With the XiaomiAccount backend, both account and token must be non-null, because their
     * fields are read directly.
     */
    public static Header getCookies(Account account, MusicAuthToken token) {
        return getAccountInterface().getCookies(account, token);
    }

    public static NameValuePair getCookiesAsPair(Account account, MusicAuthToken token) {
        return getAccountInterface().getCookiesAsPair(account, token);
    }

    public static void invalidateToken(Context context, Account account, MusicAuthToken token) {
        getAccountInterface().invalidateToken(context, account, token);
    }

    public static void loginAccount(Activity activity, String accountType,
                             AccountManagerCallback<Bundle> callback) {
        getAccountInterface().loginAccount(activity, accountType, callback);
    }


    public static void startAccountInfoRequest(final Context context,
                                 final Account account,
                                 final AccountIconListener listener) {
        getAccountInterface().startAccountInfoRequest(context, account, listener);
    }


    /**
     * Contract for an account backend; nothing else is needed to swap backends except changing
     * what getAccountInterface creates.
     */
    public interface AccountInterface {
        Account getAccount(Context context);
        MusicAuthToken getToken(Context context, Account account, String tokenType);
        Header getCookies(Account account, MusicAuthToken token);
        NameValuePair getCookiesAsPair(Account account, MusicAuthToken token);
        void invalidateToken(Context context, Account account, MusicAuthToken token);
        void loginAccount(Activity activity, String accountType,
                          AccountManagerCallback<Bundle> callback);
        void startAccountInfoRequest(final Context context,
                                     final Account account,
                                     final AccountIconListener listener);

    }

    /**
     * Receives the account's avatar and display name; either may be null.
     */
    public static interface AccountIconListener {
        void onInfoReturned(Bitmap icon, String title);
    }


    /**
     * Every getter returns null and every action does nothing, so callers see the same results as
     * when no account exists.
     */
    public static final class AccountMock implements AccountInterface {

        @Override
        public Account getAccount(Context context) {
            return null;
        }

        @Override
        public MusicAuthToken getToken(Context context, Account account, String tokenType) {
            return null;
        }

        @Override
        public Header getCookies(Account account, MusicAuthToken token) {
            return null;
        }

        @Override
        public NameValuePair getCookiesAsPair(Account account, MusicAuthToken token) {
            return null;
        }

        @Override
        public void invalidateToken(Context context, Account account, MusicAuthToken token) {

        }

        @Override
        public void loginAccount(Activity activity, String accountType,
                                 AccountManagerCallback<Bundle> callback) {

        }

        @Override
        public void startAccountInfoRequest(Context context,
                                                   Account account,
                                                   AccountIconListener listener) {
        }
    }

}
