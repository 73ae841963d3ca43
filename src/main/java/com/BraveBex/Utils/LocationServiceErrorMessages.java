/*
 * Turns a Google Play services ConnectionResult error code into a user-facing message read from
 * the app's string resources. It offers only a static lookup and cannot be instantiated; callers
 * pass a Context so the strings resolve through that context's resources for the current locale.
 */
package com.BraveBex.Utils;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.synotix.BraveBex.R;

public class LocationServiceErrorMessages {
	
	/**
	 * Private constructor. Class will not be instantiated so make the constructor private
	 */
	private LocationServiceErrorMessages(){}
	
    /**
     * Eleven codes each map to their own string; any code without a case, including the success
     * value, falls through to the unknown-error message, so every code yields some message.
     */
    public static String getErrorString(Context context, int errorCode) {
    	
    	String errorString;
    	// Get a handle to resources, to allow the method to retrieve messages
    	Resources mResources = context.getResources();
    	
        // Decide which error message to get, based on the error code.
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.NETWORK_ERROR:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.SERVICE_INVALID:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;
            // The default branch keeps errorString definitely assigned before the return, as Java
            // requires for a local declared without an initializer.
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        return errorString;
    }
}
