/*
 * Builds the rows of a settings drawer and binds each row to stored preferences, the music stream
 * volume or navigation to other screens. init reads the stored user profile, decides which rows
 * this device gets and hands them to load; getView then maps each row's itemType to a layout and
 * wires its listeners, which write changes straight back to AppPreferences or the AudioManager. An
 * optional LandingUIListener hears about the POI filter opening, full-screen toggling and speed
 * unit changes. setTheme switches rows between day and night colours on the next redraw.
 */
package com.talvofen.speedcam.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.talvofen.speedcam.AuthActivity;
import com.talvofen.speedcam.LeaderBoardActivity;
import com.talvofen.speedcam.SettingsActivity;
import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.AnalyticsUtils;
import com.talvofen.speedcam.util.AnalyticsUtils.AnalyticsEvent;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.PoiUtils;

import java.util.LinkedList;
import java.util.List;

import com.squareup.picasso.Picasso;
import landing.LandingUIListener;
import settings.SettingType;
import app.model.User;

public class DrawerAdapter extends BaseAdapter {
	private static final String TAG = DrawerAdapter.class.getSimpleName();

	private AudioManager mAudioManager;
	/**
	 * Highest STREAM_MUSIC index, read once in init; it bounds both the seek bar range and
	 * changeVolume, and null is treated as 0 in both.
	 */
	private Integer mMaxVolumeValue;
	/**
	 * Profile cached by init; null means none is stored, which hides the rating block and leaves
	 * the name text as inflated.
	 */
	private User mUserProfile;

	private final Activity mContext;
	/**
	 * Optional callback target, set by registerUIListener and cleared by unRegisterUIListener.
	 */
	private LandingUIListener mLandingUiListener;
	/**
	 * Rows in display order, replaced as a whole by load.
	 */
	private List<DrawerItem> mItems = new LinkedList<>();

	/**
	 * Rows are told apart by itemType: 0 is a generic on/off switch whose meaning comes from
	 * typeOfSettings, while the named constants select dedicated layouts.
	 */
	private class DrawerItem {
		public final int itemType;
		public final SettingType typeOfSettings;

		public DrawerItem(int type, SettingType settType) {
			itemType = type;
			typeOfSettings = settType;
		}
	}

	/**
	 * The row list is built immediately, so the adapter has its rows before it is attached to a
	 * list.
	 */
	public DrawerAdapter(final Activity context) {
		mContext = context;
		init();
	}

	/**
	 * Row order here is display order: profile, POI filter, speed unit, then volume, flashlight
	 * and the switch rows, with extended settings last. Running it again rereads the stored
	 * profile, which is how reInit picks up a login or logout.
	 */
	private void init() {
		Log.d(TAG, "init");
		mUserProfile = AppPreferences.getUserProfile(mContext);

		List<DrawerItem> items = new LinkedList<>();
		Log.d(TAG, "mUserProfile: " + mUserProfile);
		items.add(new DrawerItem(PROFILE_TYPE, SettingType.PROFILE));

		items.add(new DrawerItem(CONFIG_TYPE, SettingType.DETECT_POI_TYPES));

		items.add(new DrawerItem(UNIT_TYPE, SettingType.SPEED_UNIT));

		// can be null
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The volume row is added only when an AudioManager exists, which is why the VOLUME_TYPE
		// branch of getView uses mAudioManager without a null check.
		if (null != mAudioManager) {
			mMaxVolumeValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (null != mMaxVolumeValue) {
				items.add(new DrawerItem(VOLUME_TYPE, SettingType.VOLUME));
			}
		}

		// The flashlight switch is offered only on API 23 and later, and only when the device
		// reports a camera flash.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				items.add(new DrawerItem(0, SettingType.USE_FLASHLIGHT_WHEN_DANGER));
			}
		}
		items.add(new DrawerItem(0, SettingType.CITY_MODE));

		items.add(new DrawerItem(0, SettingType.ENABLE_FULL_SCREEN));
		items.add(new DrawerItem(0, SettingType.ENABLE_OVERLAY_SCREEN));
		items.add(new DrawerItem(EXTENDED_SETTINGS_ITEM, SettingType.EXTENDED_SETTINGS));

		load(items);
	}

	/**
	 * Layout kinds returned by getItemViewType; 0 is the generic switch row and CONFIG_TYPE (1) is
	 * declared further down. Every value must stay below getViewTypeCount.
	 */
	private static final int UNIT_TYPE = 2;
	private static final int VOLUME_TYPE = 3;
	private static final int PROFILE_TYPE = 4;
	private static final int EXTENDED_SETTINGS_ITEM = 5;

	/**
	 * Each call inflates a fresh row for the item's type instead of reusing convertView, so values
	 * and listeners are always rebound from current preferences. Each of the six item types used
	 * by init has a case here.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = null;
		final int viewType = getItemViewType(position);

		switch (viewType) {
			// POI filter row: a tap only asks the listener to open the filter; nothing is stored
			// here.
			case CONFIG_TYPE:
				rowView = inflater.inflate(R.layout.drawer_config_poi_type, parent, false);

				rowView.findViewById(R.id.filter_block).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mLandingUiListener != null)
							mLandingUiListener.onPoiFilterOpen();
					}
				});
				applyThemeForTextView((TextView) rowView.findViewById(R.id.title));
				break;
			// Generic switch row: the item's SettingType chooses both the label and the stored
			// flag the switch reads and writes.
			case 0:
				{
					rowView = inflater.inflate(R.layout.drawer_map_config_item, parent, false);

					final TextView rowTitle = (TextView) rowView.findViewById(R.id.title);
					final CompoundButton toggleButton = (CompoundButton) rowView.findViewById(R.id.togglebutton);

					final DrawerItem item = getItem(position);

					rowTitle.setText(PoiUtils.getStringByTypeOfSettings(item.typeOfSettings, mContext));
					applyThemeForTextView(rowTitle);

					// The stored state is applied before the listener is attached, so binding the
					// row neither writes the preference back nor notifies the listener.
					toggleButton.setChecked(AppPreferences.isTypeOfSettingsEnabled(mContext, item.typeOfSettings));
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton switcher, boolean isChecked) {
							Log.i(TAG, "onCheckedChanged");
							AppPreferences.setTypeOfSettingsState(mContext, item.typeOfSettings, isChecked);

							// Only the full-screen switch is reported to the listener; the other
							// switches just persist their flag.
							if (mLandingUiListener != null && item.typeOfSettings == SettingType.ENABLE_FULL_SCREEN) {
								mLandingUiListener.onSettingsInDrawerChanged(item.typeOfSettings);
							}
						}
					});
					// A tap anywhere on the row sets the switch to the opposite of the stored
					// value, and the resulting onCheckedChanged does the saving. Example: stored
					// true, setChecked(false), preference becomes false.
					rowView.setOnClickListener(v -> {
						Log.d(TAG, "onClick drawer_map_config_item");
						// set to opposite
						toggleButton.setChecked(!AppPreferences.isTypeOfSettingsEnabled(mContext, item.typeOfSettings));
					});
					toggleButton.setEnabled(true);
				}
				break;
			// Profile row: taps on the avatar or the row open AuthActivity, while the rating area
			// opens LeaderBoardActivity.
			case PROFILE_TYPE:
				{
					rowView = inflater.inflate(R.layout.drawer_profile_layout, parent, false);

					ImageView userAvatar = (ImageView) rowView.findViewById(R.id.avatar);
					TextView userName = (TextView) rowView.findViewById(R.id.user_name);
					View ratingBlock = rowView.findViewById(R.id.rating_block);
					TextView userRating = (TextView) rowView.findViewById(R.id.user_rating);
					TextView userRatingTitle = (TextView) rowView.findViewById(R.id.user_rating_title);

					applyThemeForTextView(userName);
					applyThemeForTextView(userRating);
					applyThemeForTextView(userRatingTitle);

					// Listeners
					userAvatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AuthActivity.start(mContext);
						}
					});

					rowView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AuthActivity.start(mContext);
						}
					});

					ratingBlock.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LeaderBoardActivity.start(mContext);
						}
					});

					// Without a profile the path is null and the avatar keeps the unknown_user
					// placeholder.
					Picasso.with(mContext)
							.load((mUserProfile != null ? mUserProfile.photoUrl : null))
							.placeholder(R.drawable.unknown_user)
							.into(userAvatar);

					// The name falls back in order: stored displayedName, then getDisplayName() of
					// FirebaseAuth.getInstance().getCurrentUser(), then getEmail(), then R.string.unknown.
					if (mUserProfile != null) {
						if (TextUtils.isEmpty(mUserProfile.displayedName)) {

							if (FirebaseAuth.getInstance().getCurrentUser() != null) {
								String displayName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
								String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();

								if (!TextUtils.isEmpty(displayName)) {
									userName.setText(displayName);
								} else {
									if (!TextUtils.isEmpty(email)) {
										userName.setText(email);
									} else {
										userName.setText(mContext.getString(R.string.unknown));
									}
								}
							} else {
								userName.setText(mContext.getString(R.string.unknown));
							}

						} else {
							userName.setText(mUserProfile.displayedName);
						}
						// rating is dereferenced here, so it must be set whenever a profile is
						// stored.
						userRating.setText(mUserProfile.rating.toString());
					}
					ratingBlock.setVisibility(mUserProfile == null ? View.GONE : View.VISIBLE);
				}
				break;
			// Volume row: a switch for spoken danger warnings plus a seek bar and two step buttons
			// that drive the system music volume.
			case VOLUME_TYPE:
				{
					rowView = inflater.inflate(R.layout.drawer_config_volume, parent, false);

					applyThemeForTextView((TextView) rowView.findViewById(R.id.bt_title));
					applyThemeForTextView((TextView) rowView.findViewById(R.id.title));

					// The SPEAK_OUT_WHEN_DANGER flag sets the switch, the seek bar and both
					// arrows, so the row opens consistent with the stored setting.
					final boolean isVolumeEnabled = AppPreferences.isTypeOfSettingsEnabled(mContext, SettingType.SPEAK_OUT_WHEN_DANGER);

					final SeekBar seekBarVolume = (SeekBar) rowView.findViewById(R.id.sb_volume_level);
					final ImageView volumeDownImg = rowView.findViewById(R.id.img1);
					final ImageView volumeUpImg = rowView.findViewById(R.id.img2);

					volumeDownImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// changeVolume returns -1 only when there is no AudioManager, and then
							// the bar is left unchanged; the up button below works the same way.
							int newValue = changeVolume(-1);
							if (newValue > -1) {
								seekBarVolume.setProgress(newValue);
							}
						}
					});

					volumeUpImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int newValue = changeVolume(1);
							if (newValue > -1) {
								seekBarVolume.setProgress(newValue);
							}
						}
					});

					// The arrows start as the switch's listener leaves them: off means disabled and greyed.
					volumeUpImg.setEnabled(isVolumeEnabled);
					volumeDownImg.setEnabled(isVolumeEnabled);
					if (!isVolumeEnabled) {
						ColorStateList offTint = ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.switcher_off_bg));
						volumeUpImg.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
						volumeUpImg.setImageTintList(offTint);
						volumeDownImg.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
						volumeDownImg.setImageTintList(offTint);
					}

					seekBarVolume.setEnabled(isVolumeEnabled);
					// The bar runs from 0 to the maximum stream index, so each progress step is
					// one volume step.
					seekBarVolume.setMax(mMaxVolumeValue == null ? 0 : mMaxVolumeValue);
					seekBarVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					// The volume is pushed only when a drag ends, not on each progress change;
					// button taps change progress from code and have already set the volume in
					// changeVolume.
					seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							int progress = seekBar.getProgress();
							Log.d(TAG, "set new volume:" + progress);
							setVolumeToSystem(progress);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						}
					});

					// Keeps the parent list or drawer from intercepting the drag so horizontal
					// seeks are not stolen; returning false lets the SeekBar still handle the
					// touch.
					seekBarVolume.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							parent.requestDisallowInterceptTouchEvent(true);
							return false;
						}
					});

					final CompoundButton toggleButton = (CompoundButton) rowView.findViewById(R.id.togglebutton);
					// Set before the listener is attached, so binding does not rewrite the
					// preference.
					toggleButton.setChecked(isVolumeEnabled);
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
							Log.i(TAG, "onCheckedChanged");
							AppPreferences.setTypeOfSettingsState(mContext, SettingType.SPEAK_OUT_WHEN_DANGER, isOn);
							seekBarVolume.setEnabled(isOn);
							volumeUpImg.setEnabled(isOn);
							volumeDownImg.setEnabled(isOn);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								if (!isOn) {
									volumeUpImg.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
									volumeUpImg.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(compoundButton.getContext(), R.color.switcher_off_bg)));

									volumeDownImg.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
									volumeDownImg.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(compoundButton.getContext(), R.color.switcher_off_bg)));
								} else {
									// Switching on clears the tint so the arrows show their own
									// colours again.
									volumeDownImg.setImageTintList(null);
									volumeUpImg.setImageTintList(null);
								}
							}
						}
					});

					// The Bluetooth block shows only while audio is routed to an A2DP device, as
					// checked when the row is bound.
					if (!mAudioManager.isBluetoothA2dpOn()) {
						rowView.findViewById(R.id.ll_bt).setVisibility(View.GONE);
					} else {
						rowView.findViewById(R.id.ll_bt).setVisibility(View.VISIBLE);
					}
					break;
				}
			// Speed unit row: checked means imperial; the active unit's label gets the accent
			// colour and the other label the plain speed text colour.
			case UNIT_TYPE:
				{
					rowView = inflater.inflate(R.layout.drawer_speed_unit, parent, false);
					final TextView kmhText = (TextView) rowView.findViewById(R.id.kmhText);
					final TextView mphText = (TextView) rowView.findViewById(R.id.mphText);
					final CompoundButton toggleButton = (CompoundButton) rowView.findViewById(R.id.speedUnitToggle);

					SpeedUnit unit = AppPreferences.getSpeedUnit(mContext);

					toggleButton.setChecked(unit == SpeedUnit.IMPERIAL);
					// Example: METRIC leaves the switch unchecked, km/h in the accent colour and
					// mph plain.
					kmhText.setTextColor(ContextCompat.getColor(toggleButton.getContext(), (unit == SpeedUnit.IMPERIAL) ? R.color.speed_text : R.color.drawer_text_accent_color));
					mphText.setTextColor(ContextCompat.getColor(toggleButton.getContext(), (unit == SpeedUnit.IMPERIAL) ? R.color.drawer_text_accent_color : R.color.speed_text));

					// Each change stores the unit, recolours both labels, sends an analytics event
					// and then notifies the listener.
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isImperial) {
							if (isImperial) {
								AppPreferences.setSpeedUnit(mContext, SpeedUnit.IMPERIAL);
								kmhText.setTextColor(ContextCompat.getColor(mContext, R.color.speed_text));
								mphText.setTextColor(ContextCompat.getColor(mContext, R.color.drawer_text_accent_color));

								AnalyticsUtils.sendEvent(mContext, "settings_category", AnalyticsEvent.SETTINGS_ON_IMPERIAL_UNIT);
							} else {
								AppPreferences.setSpeedUnit(mContext, SpeedUnit.METRIC);
								kmhText.setTextColor(ContextCompat.getColor(mContext, R.color.drawer_text_accent_color));
								mphText.setTextColor(ContextCompat.getColor(mContext, R.color.speed_text));

								AnalyticsUtils.sendEvent(mContext, "settings_category", AnalyticsEvent.SETTINGS_ON_METRIC_UNIT);
							}
							mLandingUiListener.onSpeedUnitChanged();
						}
					});
					break;
				}
			// Extended settings row: only the inner block is clickable, and it opens
			// SettingsActivity.
			case EXTENDED_SETTINGS_ITEM:
				{
					rowView = inflater.inflate(R.layout.drawer_config_extended_settings, parent, false);
					View block = rowView.findViewById(R.id.block_to_click);
					block.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SettingsActivity.start(mContext);
						}
					});
					applyThemeForTextView((TextView) rowView.findViewById(R.id.title));
				}
				break;
		}
		// The day or night background is applied last, to whichever row was built.
		applyTheme(rowView);
		return rowView;
	}

	/**
	 * Copies the given rows into mItems, so later changes to the caller's list do not reach the
	 * adapter, then asks for a redraw.
	 */
	public void load(List<DrawerItem> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds all rows, picking up a changed profile or device state such as audio availability.
	 */
	public void reInit() {
		Log.d(TAG, "reInit");
		init();
		notifyDataSetChanged();
	}

	/**
	 * Read by applyTheme and applyThemeForTextView at bind time; a change shows up through the
	 * redraw that setTheme requests.
	 */
	private boolean isNight;

	public void setTheme(boolean isNight) {
		this.isNight = isNight;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public DrawerItem getItem(int pos) {
		return mItems.get(pos);
	}

	/**
	 * Every row reports id 0; rows are not identified by id.
	 */
	@Override
	public long getItemId(int pos) {
		return 0;
	}

	private void applyTheme(View rowView) {
		if (rowView != null) {
			rowView.setBackgroundResource(isNight ? R.drawable.drawer_menu_item_night : R.drawable.drawer_menu_item);
		}
	}

	/**
	 * Returns early on null so a layout lacking the looked-up view does not throw here.
	 */
	private void applyThemeForTextView(TextView textView) {
		if (textView == null) {
			return;
		}
		textView.setTextColor(ContextCompat.getColor(mContext, isNight ? R.color.white : R.color.left_menu_text_with_state));
	}

	/**
	 * Moves the music volume by valueToChange steps, clamped to 0..max, applies it and returns the
	 * new level, or -1 without an AudioManager. Example: current 15, max 15, +1 gives min(15, 16)
	 * = 15, so the level stays at the top; current 0, -1 gives max(0, -1) = 0.
	 */
	private int changeVolume(int valueToChange) {
		if (mAudioManager == null) {
			return -1;
		}

		int currValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxValue = mMaxVolumeValue == null ? 0 : mMaxVolumeValue;
		final int newValue = Math.max(0, Math.min(maxValue, currValue + valueToChange));

		Log.d(TAG, "currentVolumeProgress: " + currValue + " maxVolumeProgress: " + maxValue + " newValue : " + newValue);

		setVolumeToSystem(newValue);

		return newValue;
	}

	/**
	 * Passes flags asking the system for sound and vibration feedback on the change; without an
	 * AudioManager nothing happens.
	 */
	private void setVolumeToSystem(int newValue) {
		if (mAudioManager != null) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, AudioManager.FLAG_VIBRATE | AudioManager.FLAG_PLAY_SOUND);
		}
	}

	/**
	 * The item's itemType is returned as is, so the list keeps rows of each layout kind apart.
	 */
	@Override
	public int getItemViewType(int position) {
		return getItem(position).itemType;
	}

	/**
	 * ListView needs every getItemViewType result to lie between 0 and this count minus one; the
	 * largest type used is 5, so 9 covers all of them.
	 */
	@Override
	public int getViewTypeCount() {
		return 9;
	}

	/**
	 * Type for the POI filter row; it must stay distinct from 0 and from the other type constants.
	 */
	private static final int CONFIG_TYPE = 1;

	/**
	 * Only one listener is held; registering replaces any previous one.
	 */
	public void registerUIListener(LandingUIListener listener) {
		this.mLandingUiListener = listener;
	}

	public void unRegisterUIListener() {
		this.mLandingUiListener = null;
	}
}
