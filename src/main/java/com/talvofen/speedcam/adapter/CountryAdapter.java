/*
 * Feeds a list of countries into a spinner-style widget, with one layout for the open drop-down
 * rows and another for the closed selected view. Entries whose countryCode is null act as a
 * "nothing chosen" or "no data" entry and are drawn differently in both places. loadData replaces
 * the whole list. Both view methods reuse recycled rows through a holder that is stored in each
 * row's tag.
 */
package com.talvofen.speedcam.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.CountryList;

import com.talvofen.speedcam.light.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryList.Country> {

    private static final String TAG = CountryAdapter.class.getSimpleName();

    /**
     * Comes from the system service of the context given to the constructor, and is used to
     * inflate both row layouts.
     */
    private LayoutInflater mInflater;

    public CountryAdapter(Context context) {
        super(context, R.layout.country_list_item_drop);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches the single name TextView so a recycled row does not need another findViewById call.
     */
    private static class CountryViewHolder {

        public final TextView name;

        public CountryViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
        }

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;

        // A row is inflated and gets its holder only when there is nothing to recycle, so the tag
        // of any convertView passed in here is expected to hold a CountryViewHolder.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.country_list_item_drop, null);
            // Creates a ViewHolder and stores a reference to the name view
            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);


        } else {

            // Get the ViewHolder back to get fast access to the TextView
            holder = (CountryViewHolder) convertView.getTag();
        }

        CountryList.Country item = getItem(position);

        // An entry with a null code shows the localized "no selection" string instead of its
        // countryName, so the drop-down never prints that entry's own name.
        if (item.countryCode == null) {
            holder.name.setText(getContext().getString(R.string.no_selected_in_spinner));
        } else {
            holder.name.setText(item.countryName);
        }

        return convertView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.country_list_item, null);
            // Creates a ViewHolder and stores a reference to the name view
            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);


        } else {

            // Get the ViewHolder back to get fast access to the TextView
            holder = (CountryViewHolder) convertView.getTag();
        }

        CountryList.Country item = getItem(position);

        // Both branches set color and size because a recycled row may still carry the other style.
        // For example, a normal row reused for a null-code entry must switch to the warning color
        // and the no-data size.
        if (item.countryCode == null) {
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.warning_color));
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.country_item_no_data_text_size));
        } else {
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.country_item_normal_text_size));
        }

        holder.name.setText(item.countryName);

        return convertView;
    }

    /**
     * Drops every current entry before adding the new ones, so calling this twice with the same
     * list leaves one copy of each country, not two.
     */
    public void loadData(List<CountryList.Country> data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }


}
