/*
 * Builds and immediately shows the app's AlertDialogs, mostly prompts whose button handling is
 * left to listeners supplied by the caller. Each method configures a builder, calls show(), and
 * returns the dialog so the caller can dismiss it later; most are non-cancelable, so the user has
 * to press a button. The promo-code dialog carries its own logic, tying a length check on the
 * typed code to an error message and to the positive button. showAlert creates informational
 * alerts chosen by DialogType.
 */
package com.talvofen.speedcam.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.talvofen.speedcam.light.R;

public class Dialogs {

    /**
     * Codes shorter than this many characters keep the error visible and the Activate button
     * disabled.
     */
    private static final int MIN_PROMO_LENGTH = 5;

    /**
     * The caller's listener runs on Activate and must read the typed code from the dialog itself,
     * since no text is passed to it. Cancel only dismisses, and because the dialog is cancelable,
     * back or an outside touch can close it too.
     */
    public static AlertDialog showActivatePromoDialog(
            final Context context, final DialogInterface.OnClickListener onPromoButtonClicked) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.activate_promo_code);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.bt_activate, onPromoButtonClicked);
        builder.setCancelable(true);

        final LayoutInflater factory = LayoutInflater.from(context);
        View userInputDialogView = factory.inflate(R.layout.promo_code_dialog, null);
        builder.setView(userInputDialogView);

        final TextInputLayout textInputLayout =
                userInputDialogView.findViewById(R.id.name_et_textinputlayout);
        final String errorText = context.getString(R.string.wrong_promo_code_length);
        textInputLayout.setErrorEnabled(true);

        // Read before the dialog is shown so the initial error and button state match any text
        // already in the field; an empty field gives length 0, so the error shows at once.
        final String promo = textInputLayout.getEditText().getText().toString();
        final int promoLength = promo.length();
        textInputLayout.setError(promoLength < MIN_PROMO_LENGTH ? errorText : null);

        // getButton returns the positive button only once the dialog has been shown, which is why
        // enabling it waits until after show().
        final AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(promoLength >= MIN_PROMO_LENGTH);

        final EditText promoEditText = userInputDialogView.findViewById(R.id.et_promo);
        promoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Re-evaluated after every edit, e.g. typing a fifth character clears the error
                // and enables Activate, and deleting back to four characters disables it again.
                textInputLayout.setError(text.length() < MIN_PROMO_LENGTH ? errorText : null);
                final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // getButton can return null, so the button state is only updated when it exists.
                if (null != ok) {
                    ok.setEnabled(text.length() >= MIN_PROMO_LENGTH);
                }
            }
        });
        return dialog;
    }

    /**
     * Both buttons share one listener, which must tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static AlertDialog showBackGroundPermissionDialog(Context context, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(R.string.before_close_app_title);
        dialog.setMessage(R.string.ask_permission_in_background_mode);
        dialog.setPositiveButton(R.string.bt_enable, onClickListener);
        dialog.setNegativeButton(R.string.button_disallow, onClickListener);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * Not cancelable, so it closes only through OK or Cancel, each reporting to its own listener.
     */
    public static AlertDialog showTTSSettingDialog(Context context, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onCancel) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(R.string.need_enable_google_tts);
        dialog.setPositiveButton(R.string.button_ok, onClickListener);
        dialog.setNegativeButton(R.string.cancel, onCancel);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * A single OK button is the only way to close this warning.
     */
    public static AlertDialog showCanNotEditPoiDialog(Context context, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(R.drawable.ic_warning);
        dialog.setMessage(R.string.message_you_can_not_edit_poi);
        dialog.setPositiveButton(R.string.button_ok, onClickListener);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * Same as showCanNotEditPoiDialog apart from the message.
     */
    public static AlertDialog showCanNotDeletePoiDialog(Context context, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(R.drawable.ic_warning);
        dialog.setMessage(R.string.message_confirm_you_can_not_delete_poi);
        dialog.setPositiveButton(R.string.button_ok, onClickListener);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * The positive button is labelled Settings; any navigation to settings happens in the caller's
     * onOk.
     */
    public static AlertDialog showNeedPermissionDialog(
            Context context, final DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(R.string.toast_android_m_permissions_warning);
        dialog.setPositiveButton(R.string.settings, onOk);
        dialog.setNegativeButton(R.string.cancel, onCancel);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * The message depends on the permission: fine location with requestCode 0 gets the plain
     * location text and any other requestCode the variant about background use; write-storage gets
     * its own text. For any other permission no message is set, leaving only the icon and the two
     * buttons.
     */
    public static AlertDialog showNeedPermissionDialogWithMessage(
            Context context, final String permission, final int requestCode, final DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            if (requestCode == 0) {
                dialog.setMessage(R.string.require_permission_location);
            } else {
                dialog.setMessage(R.string.require_permission_location_with_bg);
            }
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            dialog.setMessage(R.string.require_permission_write_storage);
        }
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setPositiveButton(R.string.button_ok, onOk);
        dialog.setNegativeButton(R.string.button_disagree, onCancel);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * A Yes/No prompt that must be answered, each answer going to its own listener.
     */
    public static AlertDialog showPromptDialogAboutShowCase(
            Context context, final DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(R.string.wanna_see_showcase_message);
        dialog.setPositiveButton(R.string.yes, onYes);
        dialog.setNegativeButton(R.string.no, onNo);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * Inflates a custom layout under the message and keeps no reference to it, so the caller's
     * listeners must look up any of its views through the dialog.
     */
    public static AlertDialog showConfirmPoiDeletingDialog(
            Context context, final DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        View userInputDialogView = factory.inflate(R.layout.dialog_confirm_deleting_poi, null);
        dialog.setView(userInputDialogView);
        dialog.setMessage(R.string.message_confirm_delete_poi);
        dialog.setPositiveButton(R.string.bt_delete_poi, onOk);
        dialog.setNegativeButton(R.string.cancel, onCancel);
        dialog.setCancelable(false);
        return dialog.show();
    }

    /**
     * Selects which fixed informational alert showAlert builds.
     */
    public enum DialogType {
        CANT_ADD_POI, GOOGLE_NAVIGATION_DIALOG
    }

    /**
     * Each case uses create() and then show(), rather than builder.show(), so the window flags can
     * be set in between. Both alerts keep the default cancelable setting, and their OK button only
     * dismisses.
     */
    public static Dialog showAlert(final Context context, DialogType type) {
        Dialog dialog = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        switch (type) {
            case CANT_ADD_POI:
                dialog = builder.setIcon(R.drawable.ic_plus_48)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.alert_cant_add_poi_to_db_now)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Dialog window does not take input focus
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                break;
            case GOOGLE_NAVIGATION_DIALOG:
                dialog = builder.setIcon(R.drawable.ic_location_pointer2)
                        .setTitle(R.string.menu_google_navigation)
                        .setMessage(R.string.tips_google_navigation)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Dialog window does not take input focus
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                break;
        }

        return dialog;
    }

    /**
     * Continue runs the caller's listener and Cancel only dismisses; the dialog cannot be closed
     * any other way.
     */
    public static AlertDialog showBecamePremiumDialog(Context context, final DialogInterface.OnClickListener onYes) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(R.drawable.ic_premium_white_24dp);
        dialog.setMessage(R.string.wanna_became_premium_user);
        dialog.setPositiveButton(R.string.button_continue, onYes);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);

        return dialog.show();
    }

    /**
     * Allow and Disallow both go to onOk, which must branch on the which argument to learn the
     * answer.
     */
    public static AlertDialog showEnableAppOverlayDialog(Context context, final DialogInterface.OnClickListener onOk) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.before_close_app_title);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setMessage(R.string.tips_radar_in_background_mode);
        dialog.setPositiveButton(R.string.button_allow, onOk);
        dialog.setNegativeButton(R.string.button_disallow, onOk);
        dialog.setCancelable(false);

        return dialog.show();
    }

    /**
     * Unlike the other dialogs, it forces the light AppCompat dialog theme rather than using the
     * context's dialog theme.
     */
    public static AlertDialog showWannaDisableAds(Context context, final DialogInterface.OnClickListener onYes,
                                                  DialogInterface.OnClickListener onNo) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setMessage(R.string.message_wanna_disable_ads);
        dialog.setPositiveButton(R.string.yes, onYes);
        dialog.setNegativeButton(R.string.no, onNo);
        dialog.setCancelable(false);
        return dialog.show();
    }

}
