package com.talvofen.speedcam.util;

import android.content.Context;

import app.model.User;

/**
 * Class helps to permit, restrict or somehow
 * handle some features based on current user
 */
public class UserPermissions {

    public final static int MIN_RATING_FOR_ADS_DISABLED = 20;

    public final static int MIN_RATING_FOR_ALLOW_MAKE_ACTIONS = -1;

    public static boolean canUserEditPois(final Context context) {
        final User user = getLoggedUser(context);
        // A null flag counts as no permission; disabled must be explicitly false.
        return user != null && user.disabled != null && !user.disabled && user.canEditPois != null && user.canEditPois;
    }

    public static boolean canUserDeletePois(final Context context) {
        final User user = getLoggedUser(context);
        // Same rule as editing: the user must be present, explicitly not disabled and explicitly
        // allowed.
        return user != null && user.disabled != null && !user.disabled && user.canDeletePois != null && user.canDeletePois;
    }

    public static boolean isUserLoggedIn(final Context context) {
        return getLoggedUser(context) != null;
    }

    /**
     * @return Current logged user in the application or null
     */
    public static User getLoggedUser(final Context context) {
        // Null when no profile is stored.
        return AppPreferences.getUserProfile(context);
    }

}
