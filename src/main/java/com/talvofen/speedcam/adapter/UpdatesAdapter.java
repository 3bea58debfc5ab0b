/*
 * RecyclerView adapter for per-country download entries, with a text filter and first-letter
 * section titles for a fast scroller. loadData copies the entries into mOriginData, sets each
 * localized name, sorts them and reapplies the last filter text. The Filter's publishResults then
 * copies the matches into mData, which backs every row and position. Status and progress updates
 * find a row by country code in mData, change the shared CountryDownload object and rebind that
 * row. UpdatesListener receives row clicks and a notice after each published filter result or
 * interruption.
 */
package com.talvofen.speedcam.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.talvofen.speedcam.entity.CountryDownload;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.CountriesUtils;

import util.Pair;
import comparator.CountryDownloadNameComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpdatesAdapter extends RecyclerView.Adapter<UpdatesAdapter.UpdateViewHolder> implements Filterable, SectionTitleProvider {
    private static final String TAG = "UpdatesAdapter";

  public static final SimpleDateFormat sSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm",
            Locale.getDefault());

    private Context mContext;

    /**
     * Full sorted list from the last loadData; only the filter reads it.
     */
    private List<CountryDownload> mOriginData = Collections.synchronizedList(new ArrayList<CountryDownload>());
    /**
     * Filtered subset actually shown; positions, counts and row lookups all refer to this list.
     */
    private List<CountryDownload> mData = Collections.synchronizedList(new ArrayList<CountryDownload>());

    private final UpdatesListener mOuterListener;
    /**
     * Maps upper-case country codes to localized names; built once in the constructor.
     */
    private final Map<String, String> mLocalizedCountriesNamesMap;

    public UpdatesAdapter(Context context, UpdatesListener pUpdatesListener) {
        mContext = context;
        mOuterListener = pUpdatesListener;

        mLocalizedCountriesNamesMap = CountriesUtils.prepareLocalizedCountryNames();
    }

    /**
     * Looks up the upper-cased code, so "de" is found under "DE". An empty code or a missing key
     * falls back to countryName.
     */
    private String getLocalizedCountryName(CountryDownload pCountry) {
        String localizedCountryName;
        if (TextUtils.isEmpty(pCountry.mCountryCode)) {
            localizedCountryName = pCountry.countryName;
        } else {
            String key = pCountry.mCountryCode.toUpperCase();
            if (mLocalizedCountriesNamesMap.containsKey(key)) {
                localizedCountryName = mLocalizedCountriesNamesMap.get(key);
            } else {
                localizedCountryName = pCountry.countryName;
            }
        }
        return localizedCountryName;
    }

    /**
     * Linear search of the visible list that returns the row position together with its entity, or
     * null when not found. A country hidden by the current filter is therefore not found, and the
     * notify methods leave it untouched.
     */
    synchronized public  Pair<Integer ,CountryDownload> getCountryRowInfo(String countryCode) {
        Log.d(TAG, "getCountryRowInfo countryCode: " + countryCode);
        if(mData != null) {
            // Iterating a synchronizedList needs its own lock held for the whole loop.
            synchronized (mData) {
                // Starts at -1 and is incremented before the compare, so a match on the first
                // entry yields 0.
                int pos = -1;
                for(CountryDownload cd: mData) {
                    pos++;
                    if(cd.mCountryCode.equalsIgnoreCase(countryCode)){
                        return Pair.of(pos, cd);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getSectionTitle(int position) {
        // An empty list or an entity without a localized name gives "#". Otherwise the first
        // character is used, e.g. "Austria" gives "A".
        if (mData == null || mData.size() == 0)
            return "#";

        CountryDownload entity = mData.get(position);
        if (entity == null || TextUtils.isEmpty(entity.getLocalizedCountryName())) {
            return "#";
        } else {
            return String.valueOf(entity.getLocalizedCountryName().charAt(0));
        }
    }

    synchronized public void loadData(List<CountryDownload> pCountries) {
        Log.d(TAG, "loadData");
        mOriginData.clear();
        // The caller's list is copied, but the CountryDownload objects are shared, so later status
        // changes act on these same objects.
        mOriginData.addAll(pCountries);
        for(CountryDownload cd: mOriginData){
            cd.setLocalizedCountryName(getLocalizedCountryName(cd));
        }
        // applyFilter keeps iteration order, so sorting here also orders every filtered result.
        Collections.sort(mOriginData, new CountryDownloadNameComparator());
        Log.d(TAG, "loadData mLastFilterStr: " + mLastFilterStr);
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread, so mData and the rows change only after this returns. On the first load
        // mLastFilterStr is null, which yields the full list.
        getFilter().filter(mLastFilterStr);
        Log.d(TAG, "loadData ->>>");
    }

    /**
     * Marks the row interrupted and rebinds it. The outer listener is notified for any non-empty
     * code, even when no visible row matched.
     */
    public void notifyItemInterrupted(String countryCode) {
        Log.d(TAG, "notifyItemInterrupted for countryCode: " + countryCode);
        if(TextUtils.isEmpty(countryCode)){
            return;
        }
        Pair<Integer ,CountryDownload> rowInfo = getCountryRowInfo(countryCode);
        if(rowInfo != null && rowInfo.first != null && rowInfo.first > -1) {
            Log.d(TAG, "notifyItemInterrupted for pos: " + rowInfo.first);
            rowInfo.second.setNewStatus(CountryDownload.DownloadStatus.INTERRUPTED);
            notifyItemChanged(rowInfo.first);
        }
        if (mOuterListener != null) {
            Log.d(TAG, "calling mOuterListener.onDataNotified()");
            mOuterListener.onDataNotified();
        }

    }

    /**
     * statusChanged compares the old status with the new one before setNewStatus overwrites it.
     */
    public void notifyItemStatusOrProgress(CountryDownload.DownloadStatus status,  String countryCode, Integer progress) {
        Log.d(TAG, "notifyItemStatusOrProgress newStatus: " + status + " for countryCode : " + countryCode + ", progress: " + progress);
        if(TextUtils.isEmpty(countryCode)){
            return;
        }
        Pair<Integer ,CountryDownload> rowInfo = getCountryRowInfo(countryCode);
        if(rowInfo != null && rowInfo.first != null && rowInfo.first > -1) {
            Log.d(TAG, "notifyItemStatusOrProgress for pos: " + rowInfo.first);
            // rows are not redrawn on progress updates within one status
            boolean statusChanged = rowInfo.second.getStatus() != status;
            rowInfo.second.setNewStatus(status);
            rowInfo.second.setInstallProgress(progress);
            if(statusChanged) {
                notifyItemChanged(rowInfo.first);
            }
        }

    }

    @Override
    public void onBindViewHolder(final UpdatesAdapter.UpdateViewHolder holder, int position) {
        final CountryDownload rowItem = mData.get(position);
        // Up-to-date rows, meaning UPDATED with equal local and server times, are not clickable;
        // every other row forwards its click to the listener.
        if ((rowItem.getStatus() == CountryDownload.DownloadStatus.UPDATED) && (rowItem.mUpdateTime == rowItem.mServerUpdateTime)  ) {
            // Cleared explicitly because a recycled holder may still carry a listener from its
            // previous row.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOuterListener != null)
                        mOuterListener.onClick(rowItem);
                }
            });
        }
        holder.mCountryName.setText(rowItem.getLocalizedCountryName());

        // Reset because holders are recycled; each listed status then sets its own text and color.
        holder.secondLine.setText("");
        holder.secondLine.setVisibility(View.VISIBLE);

        switch (rowItem.getStatus()) {
            case NOT_UPDATED:
                holder.icon.setImageResource(R.drawable.update);
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.secondLine.setText(mContext.getString(R.string.poi_on_server_available_text) + " " + rowItem.amount_on_server );
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_countries_poi_not_updated));
                break;
            case UPDATED:
                holder.progress.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ic_update_available);
                holder.icon.setVisibility(View.VISIBLE);
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_updated));
                // An UPDATED row whose server time differs shows the outdated text with its icon.
                // Otherwise the icon is hidden and the camera count is shown.
                if (rowItem.mUpdateTime != rowItem.mServerUpdateTime) {
                    holder.secondLine.setText(R.string.updates_outdated);
                    holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_update_available));
                    holder.icon.setVisibility(View.VISIBLE);

                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_updated));
                    holder.secondLine.setText(rowItem.mAmount + " " + mContext.getString(R.string.cameras_available));
                }
                break;

            // Only the downloading and installing states show the progress bar, and both clear the
            // icon image.
            case DOWNLOADIND:
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.secondLine.setText(R.string.status_downloading);
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                break;
            case INSTALLING:
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.secondLine.setText(R.string.status_installing);
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                break;
            case DOWNLOAD_FAILED:
                holder.icon.setImageResource(R.drawable.ic_update_failed);
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.secondLine.setText(R.string.status_download_failed);
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_failed));
                break;
            case SD_CARD_NOT_FOUND:
                holder.icon.setImageResource(R.drawable.ic_update_failed);
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.secondLine.setText(R.string.status_download_failed_no_sc);
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_failed));
                break;
            case INTERRUPTED:
                holder.icon.setImageResource(R.drawable.ic_update_failed);
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.secondLine.setText(R.string.status_download_interrupted);
                holder.secondLine.setTextColor(ContextCompat.getColor(mContext, R.color.color_failed));
                holder.secondLine.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public UpdatesAdapter.UpdateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.update_list_item, parent, false);
        return new UpdateViewHolder(v);
    }

    // Filter Impl
    private String mLastFilterStr;

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call; its state lives in mLastFilterStr, mOriginData and
        // mData.
        return new Filter() {

            private List<CountryDownload> applyFilter(String constraint) {
                Log.d(TAG, "applyFilter");
                // An empty or null constraint returns mOriginData itself. publishResults copies it
                // into mData, so the two lists stay separate.
                if (TextUtils.isEmpty(constraint)) {
                    return mOriginData;
                }
                List<CountryDownload> filteredEntities = new LinkedList<>();

                synchronized (mOriginData) {
                    for (CountryDownload entity : mOriginData) {
                        // Case-insensitive substring match on the localized name, e.g. "ger"
                        // matches both "Germany" and "Algeria".
                        if (entity.getLocalizedCountryName().toLowerCase().contains(constraint.toLowerCase())) {
                            filteredEntities.add(entity);
                        }
                    }
                }
                return filteredEntities;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG, "performFiltering");
                // Remembered so the next loadData reapplies the same search text.
                mLastFilterStr = constraint == null ? null : String.valueOf(constraint);
                FilterResults results = new FilterResults();
                results.values = applyFilter(mLastFilterStr);
                results.count = mData.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                Log.d(TAG, "publishResults");
                // applyFilter never returns null, so mData is always replaced as a whole before
                // the full rebind.
                if (results.values != null) {
                    mData.clear();
                    mData.addAll((List<CountryDownload>) results.values);
                }
                notifyDataSetChanged();
                if (mOuterListener != null) {
                    Log.d(TAG, "calling mOuterListener.onDataNotified()");
                    mOuterListener.onDataNotified();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds the row views; secondLine is bound to the view with id amount.
     */
    static class UpdateViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar mProgressBar;
        public ImageView icon;
        public TextView mCountryName;
        public TextView secondLine;
        public ContentLoadingProgressBar progress;

        public UpdateViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            mCountryName = (TextView) v.findViewById(R.id.country);
            secondLine = (TextView) v.findViewById(R.id.amount);
            progress = (ContentLoadingProgressBar) v.findViewById(R.id.progress);
        }
    }

    /**
     * onClick fires for rows that are not up to date; onDataNotified fires after each published
     * filter result and each interruption notice.
     */
    public interface UpdatesListener {
        void onClick(CountryDownload entity);

        void onDataNotified();
    }


}
