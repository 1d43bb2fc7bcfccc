package com.miui.fmradio;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * The station list of FMRadioMain: rows of FMDataProvider's cursor over FMRadioUtils.PROJECTION,
 * frequencies in MHz text, the playing one (in kHz) marked. The cursor is queried again when the
 * provider changes, and the listener is told the new count.
 */
public class FMStationListAdapter extends CursorAdapter {

    public interface OnDatasetChangedListener {
        void onDatasetChanged(int count);
    }

    private int mPlayingFreq;
    private OnDatasetChangedListener mOnDatasetChangedListener;

    public FMStationListAdapter(Context context) {
        super(context, null, FLAG_AUTO_REQUERY);
    }

    public void setPlayingFreq(int freq) {
        mPlayingFreq = freq;
        notifyDataSetChanged();
    }

    public int getPlayingFreq() {
        return mPlayingFreq;
    }

    public void setOnDatasetChangedListener(OnDatasetChangedListener listener) {
        mOnDatasetChangedListener = listener;
    }

    /** The cursor, moved to the row at position. */
    public Cursor getItemCursor(int position) {
        return (Cursor) getItem(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mOnDatasetChangedListener != null) {
            mOnDatasetChangedListener.onDatasetChanged(getCount());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.station_list_item, parent, false);
        view.findViewById(R.id.iv_favorite).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String freq = cursor.getString(FMRadioUtils.P_CH_FREQ);
        ((TextView) view.findViewById(R.id.tv_freq)).setText(freq);
        ((TextView) view.findViewById(R.id.tv_freq_name)).setText(cursor.getString(FMRadioUtils.P_CH_NAME));
        boolean playing = FMRadioUtils.convertFloatToIntFreq(Float.parseFloat(freq)) == mPlayingFreq;
        view.findViewById(R.id.iv_play_icon).setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}
