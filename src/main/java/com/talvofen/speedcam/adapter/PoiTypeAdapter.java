/*
 * Lists every PoiType as a switch row, with position 0 taken by a header row that toggles the
 * online-hazards setting instead. Each switch change is written straight to AppPreferences and
 * reported to the LandingUIListener when one was given. The cached online-hazards flag is re-read
 * in the overridden notifyDataSetChanged. Both the header toggle and setTheme call it, so every
 * rebind recolors the online type rows and enables or disables them to match the current setting.
 */
package com.talvofen.speedcam.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.PoiUtils;
import com.talvofen.speedcam.util.AppPreferences;

import landing.LandingUIListener;
import settings.SettingType;

import app.model.PoiType;

import java.util.Arrays;
import java.util.List;

public class PoiTypeAdapter extends BaseAdapter {
    private List<PoiType> mPoiTypes;
    private final Context mContext;
    private LayoutInflater mInflater;
    private final LandingUIListener mLandingUIListener;
    private boolean isNight;
    /**
     * Cached copy of the online-hazards setting, used to color and enable rows; set in the
     * constructor and re-read in notifyDataSetChanged.
     */
    private boolean mOnlineHazardsEnabled;

    private static final String TAG = PoiTypeAdapter.class.getSimpleName();

    public PoiTypeAdapter(LandingUIListener landingUIListener, Context context) {
        mContext = context;
        mLandingUIListener = landingUIListener;
        // All enum constants in declaration order; position 0 is drawn as the header, so the
        // constant at index 0 never gets a type row of its own.
        mPoiTypes = Arrays.asList(PoiType.values());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnlineHazardsEnabled = AppPreferences.isTypeOfSettingsEnabled(context, SettingType.ONLINE_HAZARDS);
    }

    public void setTheme(boolean isNight) {
        this.isNight = isNight;
        notifyDataSetChanged();
    }

    @Override
    public PoiType getItem(int position) {
        return mPoiTypes.get(position);
    }

    @Override
    public int getCount() {
        return mPoiTypes.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Two view types keep RecyclerView-style recycling from handing the header view to a type row
     * or the other way round.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                Log.d(TAG, "case 0001");
                // The header ignores convertView and is inflated anew on each bind, so its
                // listeners are attached to a fresh view every time.
                convertView = mInflater.inflate(R.layout.dialog_poi_types, null);

                convertView.setBackgroundResource(isNight ? R.drawable.drawer_menu_item_night : R.drawable.drawer_menu_item);

                final CompoundButton onlineToggleBt = (CompoundButton) convertView.findViewById(R.id.togglebutton);
                boolean isOnlineHazardsEnabled = AppPreferences.isTypeOfSettingsEnabled(mContext, SettingType.ONLINE_HAZARDS);
                final TextView title = (TextView) convertView.findViewById(R.id.title2);
                title.setEnabled(isOnlineHazardsEnabled);
                title.setTextColor(ContextCompat.getColor(parent.getContext(), mOnlineHazardsEnabled ? R.color.online_list_item_text_with_state : (isNight ? R.color.white : R.color.gray_text)));
                // On a freshly inflated view the listener is not attached yet, so setting the
                // initial state here writes nothing back to preferences.
                onlineToggleBt.setChecked(isOnlineHazardsEnabled);
                onlineToggleBt.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    Log.i(TAG, "onCheckedChanged");
                    AppPreferences.setTypeOfSettingsState(mContext, SettingType.ONLINE_HAZARDS, isChecked);
                    if (mLandingUIListener != null)
                        mLandingUIListener.onPoiFilterSettingsChanged();
                    title.setEnabled(isChecked);
                    // Goes through the overridden notifyDataSetChanged, which reloads the flag
                    // first so the online type rows follow the toggle.
                    notifyDataSetChanged();
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click anywhere on the header inverts the stored setting through the
                        // switch, so it takes the same path as tapping the toggle.
                        boolean onlineHazardsEnabled = !AppPreferences.isTypeOfSettingsEnabled(mContext, SettingType.ONLINE_HAZARDS);
                        onlineToggleBt.setChecked(onlineHazardsEnabled);
                    }
                });
                break;
            case 1:
                Log.d(TAG, "case 0002");
                final PoiType poiType = getItem(position);
                final PoiTypeHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.poi_type_list_item_checked, null);
                    holder = new PoiTypeHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (PoiTypeHolder) convertView.getTag();
                }

                final CompoundButton typeSwitcher = holder.typeSwitcher;
                convertView.setBackgroundResource(isNight ? R.drawable.drawer_menu_item_night : R.drawable.drawer_menu_item);
                // The listener is attached before setChecked below. Rebinding a recycled row whose
                // switch state differs therefore fires it, writing back the value just read for
                // this type and calling onPoiFilterSettingsChanged.
                holder.typeSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    AppPreferences.setPoiTypeSelected(parent.getContext(), poiType, isChecked);
                    if (mLandingUIListener != null)
                        mLandingUIListener.onPoiFilterSettingsChanged();
                });

                holder.typeSwitcher.setChecked(AppPreferences.isPoiTypeSelected(parent.getContext(), poiType));
                holder.typeName.setText(PoiUtils.getPoiTypeStringRes(poiType.getTypeValue()));
                holder.typeImage.setImageResource(PoiUtils.getIconForPoiTypeValue(poiType.getTypeValue(), false));
                // Online types follow the cached flag: when it is off, the row and its switch are
                // disabled and the text is white or gray by theme.
                if (PoiUtils.isOnlinePoiType(poiType)) {
                    holder.typeName.setTextColor(ContextCompat.getColor(parent.getContext(), mOnlineHazardsEnabled ? R.color.online_hazards_color : (isNight ? R.color.white : R.color.gray_text)));
                    convertView.setEnabled(mOnlineHazardsEnabled);
                    holder.typeSwitcher.setEnabled(mOnlineHazardsEnabled);
                } else {
                    holder.typeName.setTextColor(ContextCompat.getColor(parent.getContext(), isNight ? R.color.white : R.color.left_menu_text_with_state));
                    convertView.setEnabled(true);
                    holder.typeSwitcher.setEnabled(true);
                }
                break;
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshed before super so that rows bound as a result already see the current setting.
        mOnlineHazardsEnabled = AppPreferences.isTypeOfSettingsEnabled(mContext, SettingType.ONLINE_HAZARDS);
        super.notifyDataSetChanged();
    }

    /**
     * Caches the three child views of a type row; stored as the row's tag so recycled rows skip
     * findViewById.
     */
    public static class PoiTypeHolder {
        public final TextView typeName;
        public final CompoundButton typeSwitcher;
        public final ImageView typeImage;

        public PoiTypeHolder(View view) {
            typeName = (TextView) view.findViewById(R.id.typeName);
            typeImage = (ImageView) view.findViewById(R.id.typeImage);
            typeSwitcher = (CompoundButton) view.findViewById(R.id.typeSwitcher);
        }

    }


}
