/*
 * Offers every PoiType value in a spinner, in enum order, each shown with a label and an icon. The
 * collapsed selection is drawn by getCustomView from poi_type_list_item, and the open list by
 * getDropDownView from poi_type_list_item_dropped. Both keep a view holder in the row's tag.
 * NO_SELECTED gets a fixed "no selection" label without an icon. Types that PoiUtils counts as
 * online are drawn in the online hazards colour instead of white.
 */
package com.talvofen.speedcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.PoiUtils;

import java.util.Arrays;

import app.model.PoiType;

public class PoiTypeSpinnerAdapter extends ArrayAdapter<PoiType> {
	private LayoutInflater mInflater;

	/**
	 * The layout passed to super is not used for rows, since getView and getDropDownView both
	 * inflate their own layouts.
	 */
	public PoiTypeSpinnerAdapter(final Context context) {
		super(context, android.R.layout.simple_spinner_dropdown_item);
		PoiType[] types = PoiType.values();
		addAll(Arrays.asList(types));
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private View getCustomView(int position, View rowView, ViewGroup parent) {
		PoiTypeViewHolder holder;

		// A recycled row already carries its holder in its tag, while a new row gets one.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.poi_type_list_item, null);
			holder = new PoiTypeViewHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (PoiTypeViewHolder) rowView.getTag();
		}

		final PoiType rowItem = getItem(position);

		// In the collapsed view NO_SELECTED also hides the icon, so the label stands alone.
		if (rowItem == PoiType.NO_SELECTED) {
			holder.typeName.setText(R.string.no_selected_in_spinner);
			holder.typeImage.setImageDrawable(null);
			holder.typeImage.setVisibility(View.GONE);
		} else {
			holder.typeName.setText(PoiUtils.getPoiTypeStringRes(rowItem.getTypeValue()));
			holder.typeImage.setImageResource(PoiUtils.getIconForPoiTypeValue(rowItem.getTypeValue(), true));
		}

		if (PoiUtils.isOnlinePoiType(rowItem)) {
			holder.typeName.setTextColor(getContext().getResources().getColor(R.color.online_hazards_color));
		} else {
			holder.typeName.setTextColor(getContext().getResources().getColor(R.color.white));
		}

		return rowView;
	}

	@Override
	public View getDropDownView(int position, View rowView, ViewGroup parent) {
		PoiTypeViewHolder holder;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.poi_type_list_item_dropped, null);
			holder = new PoiTypeViewHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (PoiTypeViewHolder) rowView.getTag();
		}

		final PoiType rowItem = getItem(position);

		// The dropdown clears the NO_SELECTED icon but leaves the image view's visibility
		// unchanged.
		if (rowItem == PoiType.NO_SELECTED) {
			holder.typeName.setText(R.string.no_selected_in_spinner);
			holder.typeImage.setImageDrawable(null);
		} else {
			holder.typeName.setText(PoiUtils.getPoiTypeStringRes(rowItem.getTypeValue()));
			holder.typeImage.setImageResource(PoiUtils.getIconForPoiTypeValue(rowItem.getTypeValue(), true));
		}

		if (PoiUtils.isOnlinePoiType(rowItem)) {
			holder.typeName.setTextColor(getContext().getResources().getColor(R.color.online_hazards_color));
		} else {
			holder.typeName.setTextColor(getContext().getResources().getColor(R.color.white));
		}

		return rowView;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		return getCustomView(position, rowView, parent);
	}

	/**
	 * Holds the label and icon views of one row, built once when the row is inflated.
	 */
	private static class PoiTypeViewHolder {
		public final TextView typeName;
		public final ImageView typeImage;

		public PoiTypeViewHolder(View v) {
			typeName = (TextView) v.findViewById(R.id.typeName);
			typeImage = (ImageView) v.findViewById(R.id.typeImage);
		}
	}
}
