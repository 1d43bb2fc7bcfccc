/*
 * Shows the stored station list and runs a full station scan through the bound FmLocalService.
 * initScan binds the service if needed. On connection the activity scans at once when FM is on;
 * otherwise it registers for state callbacks and either turns FM on or initialises the service,
 * and onFmServiceReady and onFmTurnedOn continue that chain until startScan runs. Scan callbacks
 * store new frequencies through StationItemHelper, update a progress dialog, and on completion
 * tune the service to the stored current frequency. A context menu and dialogs edit, delete and
 * toggle favourites, and tapping a row returns its frequency to FmRadioActivity.
 */
package com.miui.fmradio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class FmStationListActivity extends ListActivity implements IFmScanListener,
        View.OnClickListener, AdapterView.OnItemClickListener, FmLocalService.FmStateListener {

    private static final String TAG = "Fm:FmStationListActivity";

    /**
     * Null until onServiceConnected runs; onServiceClean sets it back to null.
     */
    private FmLocalService mService;
    /**
     * True only while a successful bindService has not yet been undone, so unbindService never
     * unbinds twice.
     */
    private boolean mBound;
    private StationListAdapter mAdapter;
    private ListView mListView;
    /**
     * Created on demand by showScanDialog and cleared in onScanComplete, so each scan after a
     * completed one builds a fresh dialog.
     */
    private ProgressDialog mScanProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_list);
        initUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty adapter starts a scan; otherwise the list is only redrawn.
        if (mAdapter.getCount() == 0) {
            initScan();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running scan is aborted before unbinding, because once the activity is gone nothing
        // receives the scan callbacks.
        if (mService != null && mService.isScanning()) {
            Log.d(TAG, "Stations scanning, aborted!");
            mService.abortScanStations();
        }
        unbindService();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "FmLocalService connected: " + service);
            // The binder is cast to LocalBinder, which only works for a service bound in this
            // process.
            mService = ((FmLocalService.LocalBinder) service).getService();
            // The scan listener is registered on every connection and removed again in
            // unbindService.
            mService.registerFmScanListener(FmStationListActivity.this);
            if (mService.isFmOn()) {
                startScan();
            } else if (mService.isFmServiceReady()) {
                mService.registerFmStateListener(FmStationListActivity.this);
                mService.turnFmOn();
            } else {
                mService.registerFmStateListener(FmStationListActivity.this);
                mService.initFmService();
                showScanDialog();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fm_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan_list:
                // A rescan asks for confirmation only when stations already exist, because
                // startScan clears the stored list.
                if (mAdapter.getCount() != 0) {
                    showScanConfirmDialog();
                } else {
                    initScan();
                }
                break;
            case R.id.menu_new_station:
                showStationAddDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fm_home:
                finish();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt for each long-pressed row. clear drops items added by the
        // superclass, and only one of favourite or unfavourite is shown, matching the row's
        // current flag.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();

        int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        StationItem item = mAdapter.getItem(index);

        menu.setHeaderTitle(getString(R.string.context_menu_title,
                Utils.formatFrequency(item.frequency)));

        getMenuInflater().inflate(R.menu.fm_list_context_menu, menu);

        if (item.favorite) {
            menu.findItem(R.id.menu_item_favorite).setVisible(false);
            menu.findItem(R.id.menu_item_unfavorite).setVisible(true);
        } else {
            menu.findItem(R.id.menu_item_favorite).setVisible(true);
            menu.findItem(R.id.menu_item_unfavorite).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row comes from the menu info, so the adapter item is looked up again for each
        // selection.
        int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        StationItem si = mAdapter.getItem(index);

        switch (item.getItemId()) {
            case R.id.menu_item_edit:
                showStationEditDialog(si);
                break;
            case R.id.menu_item_delete:
                showDeleteConfirmDialog(si.frequency);
                break;
            // Both ids share one branch that flips the stored favourite flag.
            case R.id.menu_item_favorite:
            case R.id.menu_item_unfavorite:
                // Writes the inverse of si.favorite; si is the cached item, so it then holds the new value.
                StationItemHelper.addOrUpdateSingleStation(this, si.frequency, si.label,
                        !si.favorite);
                mAdapter.notifyDataSetChanged();
                // Example: a station that was not a favourite is written with true, si.favorite
                // then reads true, and the toast says it was added to presets.
                Toast.makeText(this, !si.favorite ? R.string.toast_removed_from_presets
                        : R.string.toast_added_to_presets, Toast.LENGTH_SHORT).show();
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, FmRadioActivity.class);
        // CLEAR_TOP brings back an existing FmRadioActivity with the chosen frequency in
        // extra_key_tune_freq; this list then closes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_key_tune_freq", mAdapter.getItem(position).frequency);
        startActivity(intent);
        finish();
    }

    private void initUi() {
        mAdapter = new StationListAdapter(this);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnCreateContextMenuListener(this);

        findViewById(R.id.fm_home).setOnClickListener(this);
    }

    /**
     * Returns true only when startScan was called directly. False means binding was requested, and
     * the scan continues from onServiceConnected.
     */
    private boolean initScan() {
        boolean ok = true;

        if (mService == null) {
            ok = false;
            bindService();
        } else {
            startScan();
        }

        return ok;
    }

    private void startScan() {
        // Does nothing unless FM is on. The stored list is cleared right after the scan request,
        // so onStationScaned repopulates it.
        if (mService != null && mService.isFmOn()) {
            mService.scanStations();
            StationItemHelper.clearItems(this);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void bindService() {
        Intent service = new Intent(this, FmLocalService.class);
        // Starting the service as well as binding it lets the service outlive this activity's
        // binding.
        startService(service);
        if (!bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind service: " + service);
        } else {
            mBound = true;
        }
    }

    private void unbindService() {
        // Listeners are removed before unbinding so the service stops calling back. mBound
        // prevents unbinding a connection that was never bound or is already unbound.
        if (mService != null) {
            mService.unregisterFmScanListener(this);
            mService.unregisterFmStateListener(this);
        }
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
        }
    }

    private void showStationAddDialog() {
        StationEditDialog dialog = new StationEditDialog(this, true, false, null,
                new StationEditDialog.EditStationListener() {

                    @Override
                    public void onStationChanged(int newFreq, String newLabel, boolean favor) {
                        // An empty label falls back to the default new-frequency name, and added
                        // stations are stored as non-favourites.
                        String rename = TextUtils.isEmpty(newLabel) ? getString(R.string.new_frequency)
                                : newLabel;
                        StationItemHelper.addOrUpdateSingleStation(FmStationListActivity.this,
                                newFreq, rename, false);
                        mAdapter.notifyDataSetChanged();
                    }
                });
        dialog.show();
    }

    private void showDeleteConfirmDialog(final int freq) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.alert_message_delete_station);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StationItemHelper.deleteSingleStation(FmStationListActivity.this, freq);
                mAdapter.notifyDataSetChanged();
            }
        });
        b.show();
    }

    private void showStationEditDialog(final StationItem stationItem) {
        StationEditDialog dialog = new StationEditDialog(this, false, false, stationItem,
                new StationEditDialog.EditStationListener() {

                    @Override
                    public void onStationChanged(int newFreq, String newLabel, boolean favor) {
                        // Only a label change is saved; frequency and favourite come from the
                        // original item, and a null or unchanged label writes nothing.
                        if (newLabel != null && !newLabel.equals(stationItem.label)) {
                            StationItemHelper.addOrUpdateSingleStation(FmStationListActivity.this,
                                    stationItem.frequency, newLabel, stationItem.favorite);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
        dialog.show();
    }

    private void showScanDialog() {
        // The dialog cannot be cancelled by back or outside touch, so its button is the only way
        // to abort the scan. The starting message is set only when the service is known and FM is
        // off; scan callbacks replace it later.
        if (mScanProgressDialog == null) {
            mScanProgressDialog = new ProgressDialog(this);
            mScanProgressDialog.setCancelable(false);
            if (mService != null && !mService.isFmOn()) {
                mScanProgressDialog.setMessage(getString(R.string.msg_fm_starting));
            }
            mScanProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mService.abortScanStations();
                        }
                    });
        }
        mScanProgressDialog.show();
    }

    private void showScanConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_dialog_title);
        builder.setMessage(R.string.fmradio_clear_confirm_msg);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                initScan();
            }
        });
        builder.show();
    }

    /**
     * Implementing IFmScanListener
     */
    @Override
    public void onScanStart() {
        Log.d(TAG, "onScanStart()");
        // Reuses the existing dialog or creates one, then shows the service's current frequency.
        showScanDialog();
        if (mScanProgressDialog != null) {
            mScanProgressDialog.setMessage(Utils.formatFrequency(mService.getCurrentFrequency()));
        }
    }

    @Override
    public void onStationScaned(int freq) {
        Log.d(TAG, "onStationScaned(" + freq + ")");
        // Stations already stored keep their label and favourite flag; only unknown frequencies
        // are added, under the default name.
        StationItem item = StationItemHelper.getStationItemByFreq(this, freq);
        if (item == null) {
            StationItemHelper.addOrUpdateSingleStation(this, freq,
                    getString(R.string.new_frequency), false);
        }
        mAdapter.notifyDataSetChanged();

        if (mScanProgressDialog != null) {
            mScanProgressDialog.setMessage(Utils.formatFrequency(freq));
        }
    }

    @Override
    public void onScanComplete(int freqCounter) {
        Log.d(TAG, "onScanComplete(" + freqCounter + ")");
        if (mScanProgressDialog != null) {
            // Dismissing and nulling the dialog makes the next scan's showScanDialog build a new
            // one.
            mScanProgressDialog.dismiss();
            mScanProgressDialog = null;
        }
        // The list is refreshed first. The service is then tuned to the current frequency stored
        // by StationItemHelper, and the count reported by the service is shown in a toast.
        mAdapter.notifyDataSetChanged();
        // After scan completed, tune it
        mService.tuneFm(StationItemHelper.getCurrentFrequency(this));
        Toast.makeText(this,
                getString(R.string.toast_channel_searched, Integer.valueOf(freqCounter)),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFmServiceReady() {
        // Continues the start chain from onServiceConnected: once the service is ready, FM is
        // turned on unless it is already on.
        if (mService != null && !mService.isFmOn()) {
            mService.turnFmOn();
        }
    }

    @Override
    public void onFmServiceDestroyed() {
    }

    @Override
    public void onFmTurnedOn() {
        // Last step of the chain: start the scan, then drop the state listener so later state
        // changes are not handled here.
        startScan();
        if (mService != null) {
            mService.unregisterFmStateListener(this);
        }
    }

    /**
     * The remaining state and record callbacks are not used by this list.
     */
    @Override
    public void onFmTurnedOff() {
    }

    @Override
    public void onFmServiceError(int errCode, int what) {
    }

    @Override
    public void onFmTuneCompleted(int frequency) {
    }

    @Override
    public void onFmSeekCompleted(int frequency) {
    }

    @Override
    public void onFmAudioPathChanged(int audiopath) {
    }

    @Override
    public void onFmRdsChanged(String rds) {
    }

    @Override
    public void onFmSleepModeChange(boolean inSleepMode) {
    }

    @Override
    public void onFmRecordStarted(String path) {
    }

    @Override
    public void onFmRecordError(int errCode, int what) {
    }

    @Override
    public void onFmRecordStop(String path) {
    }

    @Override
    public void onHeadsetStateChanged(boolean headset) {
    }

    @Override
    public void onServiceClean() {
        // Clears the service reference, so the next initScan binds again.
        if (mService != null) {
            mService.unregisterFmStateListener(this);
        }
        unbindService();
        mService = null;
    }

}
