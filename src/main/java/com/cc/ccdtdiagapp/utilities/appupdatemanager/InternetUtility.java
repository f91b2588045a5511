package com.cc.ccdtdiagapp.utilities.appupdatemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.cc.ccdtdiagapp.BuildConfig;
import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Connectivity and location checks, the store page of the app, share intents for the app's files
 * and the install/update bookkeeping done at start-up.
 */
public final class InternetUtility {

    private static final String TAG = "InternetUtility";

    /**
     * Must match the FileProvider authority declared in the manifest.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.cc.ccdtdiagapp.provider";

    /**
     * True when the active network is connected.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when location services are on (GPS or network provider).
     */
    public static boolean locationStatusCheck() {
        LocationManager locationManager = (LocationManager) CCDTDiagApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void callPlayStoreApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
        }
    }

    /**
     * Shares one file of filesDir through the FileProvider, with a chooser.
     */
    public static void callShareIntent(Activity activity, File file, String mimeType) {
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Shares several content URIs (already made by the FileProvider) in one intent, with a chooser.
     */
    public static void shareMultipleFilesIntent(Activity activity, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Sets AppConstant.DiagAppVersion to the installed version name, and compares the installed
     * version code with the one stored at the last start ("installedVersionCode", -1 when never
     * stored). After another version the download folder is removed with the packages of that
     * version, so the packages this version brings in Download.zip are unpacked when the upgrade
     * list is next loaded (LoadUpgradeFiles unpacks them only when the folder cannot be listed). A
     * fresh install has no such folder yet; the same version changes nothing.
     */
    public static void updateBasedOnAppInstalledFreshOrLatestOrSame(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            AppConstant.DiagAppVersion = packageInfo.versionName;

            long installedVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            if (PrefManager.getLongDefault("installedVersionCode", context) != installedVersionCode) {
                FileWrite.clearFilesFromFolder(AppConstant.Upgrade_Files_From_Download);
                new File(context.getFilesDir(), AppConstant.Upgrade_Files_From_Download).delete();
                PrefManager.setLongDefaults("installedVersionCode", installedVersionCode, context);
            }
        } catch (Exception e) {
            Log.e(TAG, "install/update check failed", e);
        }
    }
}
