package com.xiaomi.accountsdk.account;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Stand-in for the vendor account service's interface, which no registry serves (a sign-in
 * service, not rebuilt). Stub.asInterface gives a service bound in this process as it is; any
 * other binder is answered as a service that holds no account: no user name, no account data,
 * no avatar.
 */
public interface IXiaomiAccountService extends IInterface {
    String getUserName(Account account) throws RemoteException;

    AccountData getXiaomiAccount(boolean full, Account account) throws RemoteException;

    ParcelFileDescriptor getAvatarFdByFileName(String fileName) throws RemoteException;

    interface AccountData {
        String getAvatarFileName();
    }

    abstract class Stub extends Binder implements IXiaomiAccountService {
        private static final String DESCRIPTOR = "com.xiaomi.accountsdk.account.IXiaomiAccountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IXiaomiAccountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IXiaomiAccountService) {
                return (IXiaomiAccountService) local;
            }
            return new IXiaomiAccountService() {
                @Override
                public String getUserName(Account account) {
                    return null;
                }

                @Override
                public AccountData getXiaomiAccount(boolean full, Account account) {
                    return null;
                }

                @Override
                public ParcelFileDescriptor getAvatarFdByFileName(String fileName) {
                    return null;
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
