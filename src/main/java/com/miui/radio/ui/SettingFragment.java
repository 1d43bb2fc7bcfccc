/*
 * Builds the settings screen from an XML preference resource backed by a shared preferences file
 * in multi-process mode. It removes rows the device configuration does not support and reacts to
 * clicks and value changes. At creation the fragment binds to the radio playback service and hands
 * the binder to the sleep preference, which uses it to start or cancel the sleep timer. While the
 * screen is resumed and the sleep switch is on, a main-thread handler reposts a message every 500
 * ms to redraw the remaining sleep time; pause and destroy drop the pending message. The account
 * row shows a display name fetched over HTTP on a background task and cached in a static field.
 */
package com.miui.radio.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.ServiceHelper;
import com.miui.radio.ui.dialog.SingleChoiceDialogFragment;
import com.miui.radio.ui.preference.OptionPreference;
import com.miui.radio.ui.preference.SleepPreference;
import com.miui.radio.utils.Configuration;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.PriorityStorageBroadcastReceiver;
import com.miui.radio.utils.StorageUtil;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.account.UserInfo;
import com.xiaomi.music.network.NetworkUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import miui.cloud.CloudManager;
import miui.preference.PreferenceFragment;
import miui.preference.ValuePreference;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener, ServiceConnection {
    private static final boolean DEBUG = true;

	private static final String KEY_ACCOUNT = "key_account";
	private static final String KEY_TONE_QUALITY = "key_tone_quality";
	private static final String KEY_DOWNLOAD = "key_download";
	private static final String KEY_DOWNLOAD_QUALITY = "key_download_quality";
	private static final String KEY_SLEEP_MODE = "key_sleep_mode";
	private static final String KEY_METERED_NETWORK_HINT = "key_metered_network_hint";
	public static final String KEY_PRIORITY_STORAGE = "priority_storage";

	public static final String TAG = "SettingFragment";

	private static final int MSG_REFRESH_SLEEP_TIME = 1;
	private static final int REFRESH_SLEEP_TIME_INTERVAL = 500;

	private SleepPreference mPreSleepMode;
	private CheckBoxPreference mPreAutoDownload;
	private Preference mPreDownloadQuality;
	private ValuePreference mPreAccount;
	private OptionPreference mPreToneQuality;
	private CheckBoxPreference mPriorityStoragePreference;
	/**
	 * Static, so it outlives this fragment: reopening the screen for the same account skips the
	 * request. It is replaced only by a non-null fetch result.
	 */
	private static UserInfo sUserInfo;

	private static final String JSON_TAG_DATA = "data";
	private static final String JSON_TAG_LIST = "list";
	private static final String JSON_TAG_USER_ID = "userId";
	private static final String JSON_TAG_ALIAS_NICK = "aliasNick";
	private static final String JSON_TAG_MILIAO_NICK = "miliaoNick";
	private static final String JSON_TAG_MILIAO_ICON = "miliaoIcon";

	private ServiceHelper.ServiceToken mServiceToken;

	/**
	 * %s receives the comma-joined user ids; for example, ids 12 and 34 produce the query
	 * ids=12,34.
	 */
	private static final String URL_USER_INFO_FORMAT = CloudManager.URL_ACOUNT_API_BASE_SECURE
			+ "/usersCard?ids=%s";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setThemeRes(miui.R.style.Theme_Light_NoTitle);

		PreferenceManager preferenceManager = getPreferenceManager();
		// Name and mode are set before addPreferencesFromResource so the inflated preferences read
		// and write this file rather than the default one.
		preferenceManager.setSharedPreferencesName("preference_multi_process_common");
		preferenceManager.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

		addPreferencesFromResource(R.xml.preferences);

        // Binding completes asynchronously; the sleep preference gets its service later, in
        // onServiceConnected.
        mServiceToken = ServiceHelper.bindToService(getActivity(), this);

		initPreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and paired with the unregister in onPause; the callback
		// itself does nothing.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		refreshAccountName();
		refreshSleepRemainTime();
		refreshPriorityStorage();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// Stops the sleep-time redraw loop while the screen is hidden; onResume restarts it
		// through refreshSleepRemainTime.
		mMainHandler.removeMessages(MSG_REFRESH_SLEEP_TIME);
	}

    @Override
	public void onDestroy() {
        if (mServiceToken != null) {
            ServiceHelper.unbindFromService(mServiceToken);
        }
		mMainHandler.removeMessages(MSG_REFRESH_SLEEP_TIME);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	}

	/**
	 * Looks up each row by key and either wires a listener or removes the row when the
	 * configuration lacks the feature. Removed rows stay referenced in their fields.
	 */
	private void initPreferences() {
        Context context = getActivity();

		PreferenceScreen root = getPreferenceScreen();
		mPreAccount = (ValuePreference) findPreference(KEY_ACCOUNT);
		if (Configuration.isSupportMiAccount(context)) {
			mPreAccount.setShowRightArrow(true);
			mPreAccount.setOnPreferenceClickListener(mOnPreferenceClickListener);
		} else {
			// removeChildPreference also searches nested categories, so rows inside a category are
			// found.
			removeChildPreference(root, mPreAccount);
		}

		mPreToneQuality = (OptionPreference) findPreference(KEY_TONE_QUALITY);
		if (Configuration.isSupportToneQuality(context)) {
			mPreToneQuality.setOnPreferenceClickListener(mOnPreferenceClickListener);
		} else {
			removeChildPreference(root, mPreToneQuality);
		}

        // Looked up by literal key and null-checked; its changes only pass through
        // onPreferenceChange, which writes them to PreferenceCache.
        Preference preNetworkDisallow = findPreference("metered_network_disallow_listen");
        if (preNetworkDisallow != null) {
            preNetworkDisallow.setOnPreferenceChangeListener(this);
        }

		mPreSleepMode = (SleepPreference) findPreference(KEY_SLEEP_MODE);
		if (Configuration.isSupportSleepMode(context)) {
			mPreSleepMode.setOnPreferenceChangeListener(this);
		} else {
			removeChildPreference(root, mPreSleepMode);
		}

		mPreAutoDownload = (CheckBoxPreference) findPreference(KEY_DOWNLOAD);
		// Auto-download gets no listener; its checkbox value is saved by the preference framework
		// alone.
		if (!Configuration.isSupportAutoDownload(context)) {
			removeChildPreference(root, mPreAutoDownload);
		}

		mPreDownloadQuality = findPreference(KEY_DOWNLOAD_QUALITY);
		if (Configuration.isSupportDownloadQuality(context)) {
			mPreDownloadQuality.setOnPreferenceClickListener(mOnPreferenceClickListener);
		} else {
			removeChildPreference(root, mPreDownloadQuality);
		}

		mPriorityStoragePreference = (CheckBoxPreference) findPreference(KEY_PRIORITY_STORAGE);
		// Shown only when the configuration allows it and an external card is mounted when the
		// screen is created.
		if (Configuration.isSupportPriorityStorage() && StorageUtil.isExternalSdcardMounted()) {
			mPriorityStoragePreference = (CheckBoxPreference) findPreference(KEY_PRIORITY_STORAGE);
			mPriorityStoragePreference.setOnPreferenceChangeListener(this);
		} else {
			removeChildPreference(root, mPriorityStoragePreference);
		}
	}

	/**
	 * Three outcomes: no account name shows the not-logged-in text. A name matching the cached
	 * sUserInfo shows its display name at once. Otherwise a background lookup runs, and the row
	 * updates only if it returns a user.
	 */
	private void refreshAccountName() {
		if (mPreAccount != null) {
			Activity activity = getActivity();
			String userId = AccountUtils.getAccountName(activity);
			if (TextUtils.isEmpty(userId)) {
				mPreAccount.setValue(R.string.not_login);
			} else {
				if (sUserInfo != null && userId.equals(sUserInfo.getUserId())) {
					mPreAccount.setValue(sUserInfo.getDisplayName());
				} else {
					new AsyncTask<String, Void, UserInfo>() {
						@Override
						protected UserInfo doInBackground(String... params) {
							return doRequestUserInfo(params[0]);
						}

						@Override
						protected void onPostExecute(UserInfo result) {
							// A failed or empty lookup leaves the row's previous value in place.
							if (result != null) {
								sUserInfo = result;
								mPreAccount.setValue(sUserInfo.getDisplayName());
							}
						}
					}.execute(userId);
				}
			}
		}
	}

	/**
	 * Wraps the single id in a list and takes the first parsed user, returning null when the list
	 * request yields nothing, including after a network or JSON error.
	 */
	private UserInfo doRequestUserInfo(String userId) {
		List<String> list = Lists.newArrayList(userId);
		List<UserInfo> userInfos = doRequestUserInfo(list);

		return userInfos.isEmpty() ? null : userInfos.get(0);
	}

	/**
	 * Expects a body shaped as data.list[] of objects with userId, aliasNick, miliaoNick and
	 * miliaoIcon. Each entry with a non-empty userId is converted; the optional fields become
	 * empty strings when absent.
	 */
	public List<UserInfo> doRequestUserInfo(List<String> userIds) {
		List<UserInfo> userInfos = Lists.newArrayList();
		String uri = String.format(URL_USER_INFO_FORMAT, NetworkUtil.concat(",", userIds));

		String json;
		// Each caught exception is printed and the users parsed before it are still returned. An
		// entry without userId midway therefore yields a partial list.
		try {
			json = NetworkUtil.doHttpGetForString(uri);
			if (json != null) {
				JSONObject jsonResult = new JSONObject(json);
				JSONArray jsonList = jsonResult.getJSONObject(JSON_TAG_DATA).getJSONArray(
						JSON_TAG_LIST);
				for (int i = 0; i < jsonList.length(); i++) {
					JSONObject jsonUser = jsonList.getJSONObject(i);
					String userId = jsonUser.getString(JSON_TAG_USER_ID);
					if (!TextUtils.isEmpty(userId)) {
						UserInfo userInfo = new UserInfo(userId);
						userInfo.setAliasNick(jsonUser.optString(JSON_TAG_ALIAS_NICK));
						userInfo.setMiliaoNick(jsonUser.optString(JSON_TAG_MILIAO_NICK));
						userInfo.setMiliaoIconUrl(jsonUser.optString(JSON_TAG_MILIAO_ICON));
						userInfos.add(userInfo);
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userInfos;
	}

	private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			final String key = preference.getKey();

			if (TextUtils.equals(key, KEY_ACCOUNT)) {
				final Activity activity = getActivity();
				// With an account present, the account sync settings screen opens for this
				// package. Otherwise a login flow starts, and its callback refreshes the row only
				// if an account exists afterwards, so a cancelled login changes nothing.
				if (AccountUtils.getAccount(activity) != null) {
					Intent intent = new Intent("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS");
					intent.putExtra("androidPackageName", activity.getPackageName());
					startActivity(intent);
				} else {
					AccountUtils.loginAccount(activity, "com.xiaomi",
						new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								if (AccountUtils.getAccount(activity) != null) {
									refreshAccountName();
								}
							}
						});
				}
			} else if (TextUtils.equals(key, KEY_DOWNLOAD_QUALITY)) {
				SingleChoiceDialogFragment.showDownloadQualityDialog(getFragmentManager());
			} else if (TextUtils.equals(key, KEY_TONE_QUALITY)) {
				SingleChoiceDialogFragment.showToneQualityDialog(getFragmentManager());
			}

			// Every click on these rows is reported as handled.
			return true;
		}
	};

	/**
	 * Every change is first written to PreferenceCache, then per-key side effects run; returning
	 * false makes the framework discard the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		PreferenceCache.put(getActivity(), key, newValue);

		if (KEY_SLEEP_MODE.equals(key)) {
			boolean told;
			// Switching on starts the timer with the stored radio_sleep_time minutes; switching
			// off passes 0.
			if ((Boolean) newValue) {
				long sleepTime = PreferenceCache.getPrefAsInteger(getActivity(),
						"radio_sleep_time");
				told = mPreSleepMode.setSleepTimeInMinutes(sleepTime);
			} else {
				told = mPreSleepMode.setSleepTimeInMinutes(0);
			}
			if (!told) {
				// The service has no timer, so the stored flag and the switch stay as they were.
				PreferenceCache.put(getActivity(), key, !(Boolean) newValue);
				return false;
			}
			// Starts the periodic countdown redraw now that the switch is on.
			refreshSleepRemainTime();
		} else if (KEY_PRIORITY_STORAGE.equals(key)) {
			PriorityStorageBroadcastReceiver.setPriorityStorage(getActivity(), (Boolean) newValue);
		}

		return true;
	}

	/**
	 * Redraws the remaining time, then schedules the next redraw 500 ms later, but only while the
	 * switch is checked and no redraw is pending. The hasMessages check keeps calls from onResume,
	 * onServiceConnected and the handler from stacking parallel loops.
	 */
	private void refreshSleepRemainTime() {
		mPreSleepMode.refreshTime();
		if (mPreSleepMode.isChecked() && !mMainHandler.hasMessages(MSG_REFRESH_SLEEP_TIME)) {
			mMainHandler.sendEmptyMessageDelayed(MSG_REFRESH_SLEEP_TIME, REFRESH_SLEEP_TIME_INTERVAL);
		}
	}

	private void refreshPriorityStorage() {
		if (mPriorityStoragePreference != null) {
			mPriorityStoragePreference.setChecked(PriorityStorageBroadcastReceiver
					.isPriorityStorage(getActivity()));
		}
	}

	/**
	 * Bound to the main looper so each redraw touches views on the UI thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SLEEP_TIME:
				refreshSleepRemainTime();
				break;
			default:
				break;
			}
		}
	};

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Converts the binder to the AIDL interface and redraws at once, so the row reflects the
        // service's timer without waiting for a user action.
        mPreSleepMode.setService(IRadioPlaybackService.Stub.asInterface(service));
        refreshSleepRemainTime();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mPreSleepMode.setService(null);
    }

	// Searches nested groups too and drops a group left empty; a null child counts as removed.
	public static boolean removeChildPreference(PreferenceGroup root, Preference child) {
		boolean removed = true;

		if (child != null) {
			// Tries a direct child first; on a miss it walks group children depth first and stops
			// at the first group that held the child.
			removed = root.removePreference(child);
			if (!removed) {
				int prefsCount = root.getPreferenceCount();
				for (int i = 0; i < prefsCount; i++) {
					Preference preference = root.getPreference(i);
					if (preference instanceof PreferenceGroup) {
						PreferenceGroup group = (PreferenceGroup) preference;
						removed = removeChildPreference((PreferenceGroup) preference, child);
						if (removed) {
							// Example: a category holding one row loses that row, its count drops
							// to 0, and the category is then removed from root so no empty header
							// remains.
							if (group.getPreferenceCount() == 0) {
								root.removePreference(group);
							}
							break;
						}
					}
				}
			}
		}

		return removed;
	}
}
