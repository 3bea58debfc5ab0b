/*
 * Spinner adapter of SpeedLimit entries for the speed unit chosen in AppPreferences. reloadItems
 * fills the items. getView and getDropDownView bind the same holder type with different layouts.
 * getPositionForSpeedKmh maps a km/h value to an index in the current unit's list so a caller can
 * preselect it.
 */
package com.talvofen.speedcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvofen.speedcam.entity.SpeedLimit;
import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.SpeedDisplayUtils;

import java.util.Arrays;

public class SpeedLimitAdapter extends ArrayAdapter<SpeedLimit> {
    private final Context mContext;
    private LayoutInflater mInflater;

    public SpeedLimitAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.mContext = context;

        // reloadItems only needs mContext, which is set just above, so it can run before mInflater
        // is assigned.
        reloadItems();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final SpeedLimitHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.speed_limit_list_item_dropped, null);
            holder = new SpeedLimitHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SpeedLimitHolder) convertView.getTag();
        }

        SpeedLimit speedLimit = getItem(position);
        // The NO_SELECTED placeholder hides the icon and shows the no-selection text; a real limit
        // with value 0 shows the unknown text, and any other value is formatted for the unit.
        if (speedLimit == SpeedLimit.NO_SELECTED) {
            holder.icon.setVisibility(View.GONE);
            holder.text.setText(R.string.no_selected_in_spinner);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(SpeedDisplayUtils.getIconForSpeedLimitValue(mContext, speedLimit.getSpeedValue(), true));
            holder.text.setText(speedLimit.getSpeedValue() == 0 ? convertView.getContext().getString(R.string.unknown) : SpeedDisplayUtils.getSpeed4Unit(speedLimit.getSpeedValue(), true, true, getContext()));
        }

        return convertView;
    }

    /**
     * Converts the km/h value into the current unit and returns the index of the first limit with
     * exactly that value. The index matches adapter positions only while reloadItems last loaded
     * the same unit.
     */
    public int getPositionForSpeedKmh(int speedKmh) {
        int limitToAdd = speedKmh;
        SpeedUnit speedUnit = AppPreferences.getSpeedUnit(mContext);
        switch (speedUnit) {
            case METRIC:
                break;
            case IMPERIAL:
                // km/h to mph, rounded to a multiple of five
                limitToAdd = (int) SpeedDisplayUtils.roundToFive(speedKmh / LocationUtils.MILES_TO_KM_RATIO);
                break;
            default:
                // For any other unit the search looks for a limit whose value is 0.
                limitToAdd = 0;
        }

        // Stays 0 when nothing matches, so an unmatched speed selects the first entry.
        int position = 0;
        for (int i = 0; i < speedUnit.getSpeedLimits().length; i++) {
            if (speedUnit.getSpeedLimits()[i].getSpeedValue() == limitToAdd) {
                position = i;
                break;
            }
        }
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpeedLimitHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.speed_limit_list_item, null);
            holder = new SpeedLimitHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SpeedLimitHolder) convertView.getTag();
        }
        SpeedLimit speedLimit = getItem(position);

        if (speedLimit == SpeedLimit.NO_SELECTED) {
            holder.icon.setVisibility(View.GONE);
            holder.text.setText(R.string.no_selected_in_spinner);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(SpeedDisplayUtils.getIconForSpeedLimitValue(mContext, speedLimit.getSpeedValue(), true));
            holder.text.setText(speedLimit.getSpeedValue() == 0 ? convertView.getContext().getString(R.string.unknown) : SpeedDisplayUtils.getSpeed4Unit(speedLimit.getSpeedValue(), true, true, getContext()));
        }

        return convertView;
    }

    /**
     * Holder for the icon and text views, kept as the row's tag for reuse.
     */
    private static class SpeedLimitHolder {

        public final ImageView icon;
        public final TextView text;

        public SpeedLimitHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            text = (TextView) view.findViewById(R.id.text1);
        }
    }

    /**
     * Replaces every item with the current unit's list; call it after the unit preference changes
     * so the shown items and getPositionForSpeedKmh agree.
     */
    public void reloadItems() {
        clear();
        SpeedUnit speedUnit = AppPreferences.getSpeedUnit(mContext);
        addAll(Arrays.asList(speedUnit.getSpeedLimits()));
        notifyDataSetChanged();
    }
}
