/*
 * Runs in the background when a connection is available. It downloads the app's Play Store page
 * with Jsoup, takes the text of the first sibling of an element whose own text contains "Current
 * Version" as the store version, and compares it with a fixed installed-version string using
 * VersionChecker.versionCompareTo. The result is stored in preferences and returned. When offline,
 * it returns false and writes no preferences.
 */
package com.cc.ccdtdiagapp.utilities.versionchecker;

import android.os.AsyncTask;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlayStoreVersionReader extends AsyncTask<String, String, Boolean> {

/**
 * Stays null when the page cannot be fetched or the label is not found; versionCompareTo then
 * returns false.
 */
String newVersion;

	@Override
	protected Boolean doInBackground(String... strings) {
		try {
			if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext())) {

					Document doc = null;
					try {
						doc = Jsoup.connect("https://play.google.com/store/apps/details?id=com.app.ccdrhv.ccdtdiagapp&hl=en")
								.timeout(30000)
								.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
								.referrer("http://www.google.com")
								.get();
					} catch (Exception e) {
						// A failed fetch only records this flag and leaves doc null; the
						// comparison and preference writes below still run.
						PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE",false,CCDTDiagApp.getAppContext());
					}
					if (doc != null) {
						// The timestamp is updated only when the page was actually fetched.
						PrefManager.setLongDefaults("lastAccessedWithInternet", System.currentTimeMillis(), CCDTDiagApp.getAppContext());
				        Elements es = doc.getElementsContainingOwnText("Current Version");
				        // Takes the first sibling of the first labelled element that has any
				        // siblings. An element without siblings leaves versionFound false, and the
				        // search moves on to the next element.
				        for (Element e : es){
				            if (e.siblingElements() != null){
				                Elements siblings = e.siblingElements();
				                boolean versionFound = false;
				                for (Element sib : siblings){
				                    newVersion = sib.text();
				                    versionFound = true;
				                    break;
				                }
				                if (versionFound) {
				                    break;
				                }
				            }
				        }
				    }
					//Compare the Play Store version with the installed app version
					boolean isNewVersionAvailable = VersionChecker.versionCompareTo(newVersion, "2.5.2");
					// These are written even when no page was fetched, in which case
					// PLAY_STORE_VERSION_AVAILABLE is stored as false.
					PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", isNewVersionAvailable, CCDTDiagApp.getAppContext());
					PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", false, CCDTDiagApp.getAppContext());
					return isNewVersionAvailable;
			}
		}catch (Exception e){
			// Catches failures such as NumberFormatException when the store text is not in a
			// dotted numeric form; the method then returns false.
			e.printStackTrace();
		}
		return false;
	}

}
