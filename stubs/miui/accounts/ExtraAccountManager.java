package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stand-in for the platform framework's account helper (miui.accounts.ExtraAccountManager),
 * which no registry serves: the first account of the vendor's type ("com.xiaomi") that the
 * platform's AccountManager holds, or null. No sign-in service adds one here.
 */
public class ExtraAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
