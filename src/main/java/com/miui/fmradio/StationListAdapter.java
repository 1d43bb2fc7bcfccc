/*
 * Feeds a list view from StationItemHelper's shared cache: the count and the items come straight
 * from the helper, so the list shows whatever order and content the cache holds at each call.
 * getView binds one row per station and recycles row views through a holder stored in the view's
 * tag.
 */
package com.miui.fmradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import miui.widget.ImageTextView;

public class StationListAdapter extends BaseAdapter {
	private static final String TAG = "FmStationListAdapter";
	private Context mContext;
	private LayoutInflater mInflater;

	public StationListAdapter(Context context) {
		mContext = context;
        mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return StationItemHelper.getStationItemCount(mContext);
	}

	@Override
	public StationItem getItem(int position) {
		return StationItemHelper.getStationItem(mContext, position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when the cache is re-sorted or an item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.station_list_item, parent, false);
            holder = new ViewHolder();
            holder.freqView = (ImageTextView)convertView.findViewById(R.id.tv_freq);
            holder.labelView = (TextView) convertView.findViewById(R.id.tv_freq_name);
            holder.playView = (ImageView) convertView.findViewById(R.id.iv_play_icon);
            holder.favorView = (ImageView) convertView.findViewById(R.id.iv_favorite);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        final StationItem item = this.getItem(position);
        holder.freqView.setText(Utils.formatFrequency(item.frequency));
        holder.labelView.setText(item.label);
        // Read from preferences on every bind, so after a retune the play icon moves only when
        // rows are bound again.
        int currentFreq = StationItemHelper.getCurrentFrequency(mContext);
        holder.playView.setVisibility((item.frequency == currentFreq ? View.VISIBLE : View.GONE));
        holder.favorView.setVisibility((item.favorite ? View.VISIBLE : View.GONE));
        return convertView;
	}

    /**
     * Holds the four child views found at inflation, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageTextView freqView;
        TextView labelView;
        ImageView playView;
        ImageView favorView;
    }
}
