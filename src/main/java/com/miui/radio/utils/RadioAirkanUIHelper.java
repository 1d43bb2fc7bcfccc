/*
 * Drives a device-selection dialog and a toolbar icon for sending radio output to other devices.
 * Device names arrive through "device_add", "device_available" and "device_remove" broadcasts and
 * are collected in mDevices. Each change re-shows the dialog if it is open. A Bluetooth
 * connection-state broadcast only redraws the open list, so the first row's connected or
 * not-connected text is recomputed. onResume registers the three receivers and onPause unregisters
 * them, so the two calls must come in pairs; handleAirkan builds and shows the dialog.
 */
package com.miui.radio.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.miui.fmradio.R;

import java.util.List;

import miui.widget.CheckedTextView;

public class RadioAirkanUIHelper {

    private static final String TAG = "RadioAirkanUIHelper";

    Context mContext;
    ImageView mIcon;
    private AlertDialog.Builder mDialogBuilder;
    private AlertDialog mDialogAirkan;
    DevicesDialogAdapter mDialogAdapter;
    int mDeviceNameResId;
    /**
     * Discovered device names in arrival order; the contains checks in mDeviceChangedListener keep
     * duplicates out, and updateAirkanState empties the list on each resume and pause.
     */
    private final List<String> mDevices = Lists.newArrayList();

    /**
     * Any AIRKAN_CONNECTED_DEVICE_CHANGED broadcast resets the icon and rebuilds the dialog when
     * it is showing.
     */
    final BroadcastReceiver mAirkanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAirkan(true);
        }
    };

    BroadcastReceiver mBluetoothBondChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the dialog is on screen; getView re-reads the A2DP and headset
            // state, so notifying the adapter is enough to update the Bluetooth row.
            if (mDialogAirkan != null && mDialogAirkan.isShowing()) {
                int isConnected = intent
                        .getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // In-between states such as connecting are ignored; only a settled connected or
                // disconnected state triggers a redraw.
                if (isConnected == BluetoothProfile.STATE_CONNECTED || isConnected == BluetoothProfile.STATE_DISCONNECTED) {
                    ListView listView = mDialogAirkan.getListView();
                    if (listView != null) {
                        mDialogAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mDeviceChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A single new name is added only if it is non-empty and not already listed, so a
            // repeated announcement neither grows the list nor reopens the dialog.
            if ("device_add".equals(action)) {
                String newDevice = intent.getStringExtra("device");
                if (!TextUtils.isEmpty(newDevice) && !mDevices.contains(newDevice)) {
                    mDevices.add(newDevice);
                    refreshAirkan(true);
                }
            } else if ("device_available".equals(action)) {
                // A batch merges every name not yet listed and refreshes at most once for the
                // whole batch; a missing extra is ignored.
                List<String> devices = intent.getStringArrayListExtra("devices");
                if (devices != null) {
                    boolean needUpdate = false;
                    for (String dev : devices) {
                        if (!mDevices.contains(dev)) {
                            mDevices.add(dev);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        refreshAirkan(true);
                    }
                }
            } else if ("device_remove".equals(action)) {
                String removedDevice = intent.getStringExtra("device");
                // Removing a name that is not listed leaves the list unchanged but still refreshes
                // the dialog.
                if (!TextUtils.isEmpty(removedDevice)) {
                    mDevices.remove(removedDevice);
                    refreshAirkan(true);
                }
            }
        }
    };

    public RadioAirkanUIHelper(Context context, ImageView icon, int deviceNameResId) {
        mContext = context;
        mIcon = icon;
        // The builder is kept and reused, so each updateAirkanDialog call shows a fresh dialog
        // with the same title.
        mDialogBuilder = new AlertDialog.Builder(mContext).setTitle(R.string.select_device);
        mDeviceNameResId = deviceNameResId;
    }

    /**
     * Device names from before the pause are discarded by updateAirkanState; refreshAirkan(false)
     * then only resets the icon and leaves any dialog alone.
     */
    public void onResume() {
        IntentFilter airkanFilter = new IntentFilter("AIRKAN_CONNECTED_DEVICE_CHANGED");
        mContext.registerReceiver(mAirkanReceiver, airkanFilter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("device_add");
        filter.addAction("device_available");
        filter.addAction("device_remove");
        mContext.registerReceiver(mDeviceChangedListener, filter);
        updateAirkanState();
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothBondChangedReceiver, bluetoothFilter);
        refreshAirkan(false);
    }

    public void onPause() {
        // The dialog is dismissed so it does not stay open with rows for devices that
        // updateAirkanState has just cleared. Each unregister call needs the matching onResume
        // registration, because Context.unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        mContext.unregisterReceiver(mAirkanReceiver);
        updateAirkanState();
        if (mDialogAirkan != null) {
            mDialogAirkan.dismiss();
        }
        mContext.unregisterReceiver(mDeviceChangedListener);
        mContext.unregisterReceiver(mBluetoothBondChangedReceiver);
    }

    public void handleAirkan() {
        updateAirkanDialog();
    }

    /**
     * Sets the icon to tool_airkan with its selected state cleared. The dialog is rebuilt only
     * when updateDialog is true and the dialog is currently showing.
     */
    public void refreshAirkan(boolean updateDialog) {
        boolean connected = false;
        boolean connectCompleted = false;
        if (connected && !connectCompleted) {
            mIcon.setImageResource(R.drawable.tool_airkan_connecting);
            AnimationDrawable d = (AnimationDrawable)mIcon.getDrawable();
            d.start();
        } else {
            mIcon.setImageResource(R.drawable.tool_airkan);
            mIcon.setSelected(connected);
        }
        if (updateDialog && mDialogAirkan != null && mDialogAirkan.isShowing()) {
            updateAirkanDialog();
        }
    }

    /**
     * Any previous dialog is dismissed first, so at most one device dialog from this helper is on
     * screen. The adapter is created once and afterwards only handed the new array, then the
     * reused builder shows a new dialog bound to it.
     */
    private void updateAirkanDialog() {
        if (mDialogAirkan != null) {
            mDialogAirkan.dismiss();
        }
        String dev = null;
        String[] items = getDeviceName();
        // Row 1, the local device entry, is the default checked row; the scan from index 2 looks
        // only at discovered device names.
        int checked = 1;
        for (int i = 2; i < items.length; i ++) {
            if (TextUtils.equals(dev, items[i])) {
                checked = i;
                break;
            }
        }
        if (mDialogAdapter == null) {
            mDialogAdapter = new DevicesDialogAdapter(
                    R.layout.devices_dialog_item, items, checked);
        } else {
            mDialogAdapter.setData(items);
        }
        mDialogBuilder.setSingleChoiceItems(mDialogAdapter, checked, new DeviceClickListener());
        mDialogAirkan = mDialogBuilder.show();
    }

    /**
     * Row 0 is always the Bluetooth entry. Row 1 (the string from mDeviceNameResId) and the device
     * names are added only when devices are known. Example: two names in mDevices give a 4-element
     * array; an empty list gives a 1-element array holding just the Bluetooth row.
     */
    private String[] getDeviceName() {
        String[] devArr;
        if (mDevices.size() == 0) {
            devArr = new String[1];
        } else {
            devArr = new String[mDevices.size() + 2];
        }
        devArr[0] = mContext.getString(R.string.bluetooth_device);
        if (mDevices.size() > 0) {
            devArr[1] = mContext.getString(mDeviceNameResId);
            int i = 2;
            for (String dev : mDevices) {
                devArr[i ++] = dev;
            }
        }
        return devArr;
    }

    class DeviceClickListener implements AlertDialog.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Row 0 opens the system Bluetooth settings screen; every other row only closes the
            // dialog.
            if (which == 0) {
                Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                mContext.startActivity(intent);
            }
            // Resets the icon without rebuilding the dialog, since the dialog is being dismissed
            // anyway.
            refreshAirkan(false);
            dialog.dismiss();
        }
    }

    /**
     * Backs the single-choice list with the array from getDeviceName. setData swaps the array
     * without calling notifyDataSetChanged; the new array is read by the dialog that
     * updateAirkanDialog shows right after.
     */
    class DevicesDialogAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        String [] items;
        int layoutId;

        public DevicesDialogAdapter(int layout, String[] devices, int checkIndex) {
            items = devices;
            layoutId = layout;
        }

        public void setData(String[] devices) {
            items = devices;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from the list's context on first use and is then reused. Each
            // call inflates a new row rather than reusing convertView.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }
            View view = mInflater.inflate(layoutId, parent, false);
            CheckedTextView deviceName = (CheckedTextView)view.findViewById(android.R.id.text1);
            deviceName.setText(items[position]);
            // Only the Bluetooth row gets a visible second line. It reads connected if either the
            // A2DP or the headset profile of the default adapter is connected, and not connected
            // otherwise.
            if (position == 0) {
                TextView description = (TextView)view.findViewById(android.R.id.text2);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                        || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                    description.setText(R.string.device_connected);
                } else {
                    description.setText(R.string.device_not_connected);
                }

                description.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Empties the discovered-device list, so the next dialog shows only the Bluetooth row until
     * new device broadcasts arrive.
     */
    void updateAirkanState() {
        mDevices.clear();

    }

}
