/*
 * Shows the app's about dialog as soon as it is constructed. The title carries the app version
 * when the package manager can provide it, and the body offers feedback by email and a rating
 * link. It also shows the stored ads id and, on non-production builds, the server URL in use.
 */
package com.talvofen.speedcam.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.nework.ServerConfig;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.AppPreferences;

public class AboutDialog extends AlertDialog {

    public AboutDialog(final Activity activity) {
        super(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String version_name = null;
        try {
            // If the lookup throws, version_name stays null and the title is shown without a
            // version suffix, for example with versionName 2.1 the title gains " (v.2.1)".
            version_name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.setCancelable(true)
                .setIcon(R.drawable.ic_small)
                .setView(inflater.inflate(R.layout.dialog_view, null))
                .setTitle(activity.getString(R.string.about) + (version_name != null ? " (v." + version_name + ")" : ""))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        // The dialog shown is the one built by this builder, and every view lookup below goes
        // through it.
        AlertDialog dialog = builder.create();
        dialog.show();

        // AlertDialog installs its content view on show(), so these findViewById calls must come
        // after dialog.show() or they would return null.
        dialog.findViewById(R.id.email_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LocationUtils.sendEmail(activity, activity.getString(R.string.email_feedback_theme));
            }
        });
        dialog.findViewById(R.id.leave_rating_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LocationUtils.leaveRating(activity);
            }
        });
        // TextUtils.isEmpty is true for both null and "", and either case prints " unknown"
        // instead of an id on a new line.
        final String gaid = AppPreferences.getAdsId(activity);
        final TextView tv = ((TextView)dialog.findViewById(R.id.device_id));
        tv.setText("Device id : " +
                (TextUtils.isEmpty(gaid) ? " unknown" : ("\n"+gaid)) +
                (ServerConfig.BUILD_MODE != ServerConfig.ServerMode.PROD ? (  "\nserver: " + ServerConfig.BUILD_MODE.primaryUrl)  : ""));

    }
}
