/*
 * Shows single-choice alert dialogs for choosing download quality and tone quality. Each static
 * show method builds a list adapter from string arrays and wraps it in a new fragment, together
 * with the preselected index and a click listener. It then shows the fragment under a fresh
 * numbered tag. One listener receives both row clicks and button clicks. The default listeners
 * remember the last chosen row and write it to the preference cache only on the positive button.
 * When request info is given, the download adapter adds a per-row status line from download
 * progress.
 */
package com.miui.radio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.download.AbsDownloadStatusManager;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.RadioUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import miui.widget.CheckedTextView;

public class SingleChoiceDialogFragment extends DialogFragment {

    private static final String TAG = "SingleChoiceDialogFragment";

    public SingleChoiceDialogFragment() {
    }


    /**
     * These values live only in fields, not in arguments. A copy recreated through the no-arg
     * constructor has title 0, no adapter and no listener, so onCreate closes it.
     */
    public SingleChoiceDialogFragment(int titleId, ListAdapter adapter, int defaultItem,
            DialogInterface.OnClickListener listener) {
        super();
        mTitleId = titleId;
        mAdapter = adapter;
        mDefaultItem = defaultItem;
        mListener = listener;
    }

    /**
     * These fields are set only by the four-argument constructor.
     */
    private int mTitleId;
    private ListAdapter mAdapter;
    private int mDefaultItem;
    private DialogInterface.OnClickListener mListener;

    private void setTitle(int titleId) {
        mTitleId = titleId;
    }

    private void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

    private void setDefaultItem(int defaultItem) {
        mDefaultItem = defaultItem;
    }


    private void setSingleChoiceListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowsDialog(false) stops DialogFragment from calling onCreateDialog, which would
        // otherwise build a dialog from a null adapter before the dismiss takes effect.
        if (mAdapter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, miui.R.style.Theme_Light);
        // mListener serves the rows and both buttons. Rows report their index (0 or more), and
        // buttons report the negative constants BUTTON_POSITIVE and BUTTON_NEGATIVE, which the
        // listeners tell apart by sign.
        return new AlertDialog.Builder(themeWrapper)
                .setTitle(mTitleId)
                .setSingleChoiceItems(mAdapter, mDefaultItem, mListener)
                .setPositiveButton(R.string.ok, mListener)
                .setNegativeButton(R.string.cancel, mListener)
                .create();
    }

    /**
     * The counter starts at 1, so the first tag is "SingleChoiceDialogFragment#1". Every shown
     * dialog gets a distinct tag.
     */
    private static final AtomicInteger mCount = new AtomicInteger(1);

    private static String computeTag() {
        return "SingleChoiceDialogFragment#" + mCount.getAndIncrement();
    }

    /**
     * The stored row index serves both as the preselected row and as the download listener's
     * starting position.
     */
    private static int getDefaultDownloadQuality() {
        Context context = ApplicationHelper.instance().getContext();
        return PreferenceCache.getPrefAsInteger(context, "key_download_quality");
    }

    /**
     * Title and summary for one tone-quality row.
     */
    private static final class TextInfo {
        public String mObjects;
        public String mOjectsSummary;

        public TextInfo(String obj, String objSummary) {
            mObjects = obj;
            mOjectsSummary = objSummary;
        }
    }

    private static class ViewHolder {
        private CheckedTextView title;
        private TextView summary;
    }

    private static final class ToneQualityAdapter extends BaseAdapter {
        ArrayList<TextInfo> mTextInfoList;
        int layoutId;
        LayoutInflater mInflater;

        public ToneQualityAdapter(Context context, int resource, ArrayList<TextInfo> textInfoList) {
            layoutId = resource;
            mTextInfoList = textInfoList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTextInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTextInfoList.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Returns null only when the list is empty.
            if (getCount() != 0) {
                ViewHolder holder;

                // A new row is inflated and its views cached in a ViewHolder. A recycled row
                // reuses the holder stored in its tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(layoutId, parent, false);
                    holder = new ViewHolder();
                    holder.title = (CheckedTextView) convertView.findViewById(R.id.title);
                    holder.summary = (TextView) convertView.findViewById(R.id.subtitle);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(((TextInfo) getItem(position)).mObjects);
                holder.summary.setText(((TextInfo) getItem(position)).mOjectsSummary);

                view = convertView;
            }
            return view;
        }
    }

    private static final class DownloadQualityAdapter extends ArrayAdapter<CharSequence> {
        private AbsDownloadStatusManager.RequestInfo mInfo;

        public DownloadQualityAdapter(Context context, int resource, int textViewResourceId,
                CharSequence[] objects, AbsDownloadStatusManager.RequestInfo info) {
            super(context, resource, textViewResourceId, Arrays.asList(objects));
            mInfo = info;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = super.getView(position, convertView, parent);

            TextView option = (TextView) newView.findViewById(R.id.option);
            // Without request info, the status line is hidden on every row.
            if (mInfo == null) {
                option.setVisibility(View.GONE);
            } else {
                // The row position is mapped to a bitrate, and the request's key and file path for
                // that bitrate identify the download to look up.
                int bitRate = RadioUtil.getBitrateByPosition(position);
                String key = mInfo.getKey(bitRate);
                String filePath = mInfo.getFilePathByBitrate(bitRate);
                AbsDownloadStatusManager.Progress progress = DownloadStatusManager.getDownloadProgress(key, filePath);
                // 8: download finished successfully
                if (progress.status == 8) {
                    option.setVisibility(View.VISIBLE);
                    option.setText(R.string.download_successful);
                } else if (progress.percent != 0) {
                    option.setVisibility(View.VISIBLE);
                    option.setText(newView.getContext().getString(R.string.download_progress_toast,
                            progress.percent));
                }
            }

            return newView;
        }

        private int getDownloadStatus(int bitRate) {
            String key = mInfo.getKey(bitRate);
            String filePath = mInfo.getFilePathByBitrate(bitRate);
            return DownloadStatusManager.getDownloadStatus(key, filePath);
        }
    }

    public static void showDownloadQualityDialog(FragmentManager fm) {
        // Without request info no status lines appear. The default listener stores the choice on
        // OK.
        showDownloadQualityDialog(fm, null, new DownloadQualityListener());
    }

    public static void showDownloadQualityDialog(FragmentManager fm, AbsDownloadStatusManager.RequestInfo info,
            DialogInterface.OnClickListener listener) {
        Context context = ApplicationHelper.instance().getContext();
        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, miui.R.style.Theme_Light);
        // Rows come from R.array.download_quality, and the stored preference is a row index into
        // this array.
        CharSequence[] objects = context.getResources().getTextArray(R.array.download_quality);
        ListAdapter adapter = new DownloadQualityAdapter(themeWrapper, R.layout.download_quality_item,
                R.id.title, objects, info);
        SingleChoiceDialogFragment fg = new SingleChoiceDialogFragment(
                R.string.dialog_title_download_quality,
                adapter, getDefaultDownloadQuality(), listener);
        fg.show(fm, computeTag());
    }

    public static void showToneQualityDialog(FragmentManager fm,
            DialogInterface.OnClickListener listener) {
        ArrayList<TextInfo> textInfo = new ArrayList<TextInfo>();
        Context context = ApplicationHelper.instance().getContext();
        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, miui.R.style.Theme_Light);
        String[] objects = context.getResources().getStringArray(R.array.tone_quality);
        String[] objectsSummary = context.getResources().getStringArray(R.array.tone_quality_summary);
        // Titles and summaries are paired by index, so the summary array must be at least as long
        // as the title array or this loop throws.
        for (int i = 0; i < objects.length; i++) {
            textInfo.add(new TextInfo(objects[i], objectsSummary[i]));
        }
        if (textInfo != null) {
            ListAdapter adapter = new ToneQualityAdapter(themeWrapper, R.layout.tone_quality_item,
                    textInfo);
            SingleChoiceDialogFragment fg = new SingleChoiceDialogFragment(
                    R.string.dialog_title_tone_quality,
                    adapter, RadioUtil.getDefaultToneQuality(), listener);
            fg.show(fm, computeTag());
        }
    }

    public static void showToneQualityDialog(FragmentManager fm) {
        showToneQualityDialog(fm, new ToneQualityListener());
    }

    private static final class DownloadQualityListener implements DialogInterface.OnClickListener {
        /**
         * Starts at the stored value, so pressing OK without picking a row writes the same value
         * back.
         */
        private int mPosition = getDefaultDownloadQuality();

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A row click only records the index. Nothing is saved until a button is pressed.
            if (which >= 0) {
                mPosition = which;
            } else {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Context context = ApplicationHelper.instance().getContext();
                    // For example, picking row 2 and then OK stores 2 under key_download_quality.
                    // Cancel or dismissing the dialog stores nothing.
                    PreferenceCache.put(context, "key_download_quality", mPosition);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    break;
                }
            }
        }
    }

    private static final class ToneQualityListener implements DialogInterface.OnClickListener {
        /**
         * Same pattern as DownloadQualityListener, starting from the current tone quality.
         */
        private int mPlaybackPosition = RadioUtil.getDefaultToneQuality();

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0) {
                mPlaybackPosition = which;
            } else {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Context context = ApplicationHelper.instance().getContext();
                    // Picking row 1 and then OK stores 1 under key_tone_quality. Cancel leaves the
                    // preference unchanged.
                    PreferenceCache.put(context, "key_tone_quality", mPlaybackPosition);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    break;
                }
            }
        }
    }
}
