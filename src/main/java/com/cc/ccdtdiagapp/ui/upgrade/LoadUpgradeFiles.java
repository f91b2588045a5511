/*
 * Builds, on a background thread, the list of upgrade zip names to offer, then hands it to a
 * delegate. doInBackground first loads car details from a data-ID map, then collects names from
 * the downloads folder and from a user-chosen engineering folder. onPostExecute passes the
 * combined list to the delegate on the main thread. Downloaded zips are kept only if they pass the
 * car-type keyword check and appear in that car type's entry of SWimage.json. Their names are then
 * retagged. Engineering zips need only the keyword check and get an engineering prefix. All
 * filtering reads the shared AppConstant.CARTYPE, and replaceTag also writes
 * AppConstant.vehicleTag.
 */
package com.cc.ccdtdiagapp.ui.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class LoadUpgradeFiles extends AsyncTask<String, String, List<String>> {

    /**
     * Called in onPostExecute, so it has to be set before the task finishes.
     */
    public LoadUpgradeFilesResponse delegate = null;

    /**
     * Receives the finished list of display names on the main thread.
     */
    public interface LoadUpgradeFilesResponse {
        void processFiles(List<String> output);
    }

    public LoadUpgradeFiles(LoadUpgradeFilesResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected List<String> doInBackground(String... values) {
        List<String> listFileNames = new ArrayList<>();
        // initialize right consumer data id and map for the car
        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
        // Downloaded entries come first and engineering entries after them, each in the order it
        // was collected.
        listFileNames.addAll(listUpgradeFiles("/bin/download/"));
        listFileNames.addAll(listUpgradeFiles("Engg"));
        return listFileNames;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        // AsyncTask runs this on the main thread, after doInBackground has returned.
        delegate.processFiles(result);
    }

    /* List the upgrade files  */
    private List<String> listUpgradeFiles(String file_string) {
        Context context = CCDTDiagApp.getAppContext();
        List<String> filteredListFileNames = new ArrayList<>();
        try {
            File[] listFiles = null;
            // "Engg" is a marker for the engineering source. Any other string is treated as a path
            // under the files directory.
            if (!file_string.equals("Engg")) {
                File downloadFolder = new File(CCDTDiagApp.getAppContext().getFilesDir(), file_string);
                listFiles = downloadFolder.listFiles();
                // read swimage configuration json file and get filename as vector with cartype
                // as the key
                HashMap<String, Vector> vehicle = InitializeConstantVariable.CarTypeSwImages(context, "SWimage.json");
                Vector vCarImages = null;

                // Any car type without a branch here falls to the "LIG" entry. This includes
                // LiUtil29P and LiUtil32P, which only replaceTag handles.
                if (AppConstant.CARTYPE.equals("FLA")) {
                    vCarImages = vehicle.get("FLA");
                } else if (AppConstant.CARTYPE.equals("Vanguard")) {
                    vCarImages = vehicle.get("Vanguard");
                } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                    vCarImages = vehicle.get("LIGN2");
                } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                    vCarImages = vehicle.get("Utility Lithium");
                } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                    vCarImages = vehicle.get("CRU-LA");
                } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
                    vCarImages = vehicle.get("Consumer-Briggs");
                } else {
                    vCarImages = vehicle.get("LIG");
                }

                if (listFiles == null) {
                    // folder could not be listed: unpack the bundled downloads from the assets and list again
                    FileWrite.unzipDownloadsFromAssets(context);
                    listFiles = downloadFolder.listFiles();
                }

                if (listFiles != null) {
                    // A zip is kept only when its name is exactly equal to an entry in the car's
                    // SWimage vector, so the match is case-sensitive. If the vector is null, no
                    // downloaded file is listed. A duplicated vector entry adds the name twice.
                    for (File file : listFiles) {
                        String name = file.getName();
                        if (name.endsWith(".zip")) {
                            if (checkForValidityBasedOnCarType(name)) {
                                if (vCarImages != null) {
                                    for (int i = 0; i < vCarImages.size(); i++) {
                                        if (vCarImages.get(i).toString().equals(name)) {
                                            if (name.contains("Ccdt")) {
                                                // Every case-sensitive "Ccdt" is replaced. The
                                                // keyword check ignores case, so "CCDT_x.zip" passes
                                                // the filter but keeps its spelling here.
                                                String newName = name.replace("Ccdt", AppConstant.DongleUpdate_Tag);
                                                filteredListFileNames.add(replaceTag(newName));
                                            } else {
                                                // Names without "Ccdt" still have their underscores
                                                // replaced with the vehicle tag.
                                                filteredListFileNames.add(replaceTag(name));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // optional user manual selected files for engg use
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());
                    // The folder is stored as a URI string. Without a stored choice, the
                    // engineering part of the list is empty.
                    String stringUri = preferences.getString("enggParentRoot", null); // get previously selected user manual files path

                    if (stringUri != null) {
                        Uri uri = Uri.parse(stringUri);
                        List<String> listFiles2 = StorageUtil.listFiles(CCDTDiagApp.getAppContext(), uri);

                        if (listFiles2 != null) {
                            for (String file : listFiles2) {
                                if (file.endsWith(".zip")) {
                                    if (checkForValidityBasedOnCarType(file)) {
                                        // Engineering files skip both the SWimage check and
                                        // replaceTag, so their underscores stay as they are.
                                        filteredListFileNames.add(fileAfterEngTagManipulation(file));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failure here only empties or truncates the engineering part. The outer
                    // catch is not reached.
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            // return whatever was collected before the failure
            e.printStackTrace();
        }
        // On an exception, this returns whatever names were collected before the failure.
        return filteredListFileNames;
    }

    /**
     * Example: "Ccdt1.zip" becomes EnggFile_Tag followed by DongleUpdate_Tag followed by "1.zip".
     * A name without "Ccdt" just gets the prefix.
     */
    public static String fileAfterEngTagManipulation (String fileName) {
        StringBuilder finalFileName = new StringBuilder();
        finalFileName.append(AppConstant.EnggFile_Tag);
        if (fileName.contains("Ccdt")) {
            String newName = fileName.replace("Ccdt", AppConstant.DongleUpdate_Tag);
            finalFileName.append(newName);
        } else {
            finalFileName.append(fileName);
        }
        return finalFileName.toString();
    }

    // replace tags
    private String replaceTag(String finalName){
        if (AppConstant.CARTYPE.equals("FLA")) {
            AppConstant.vehicleTag = AppConstant.FLAGolf_Tag;
        } else if (AppConstant.CARTYPE.equals("Vanguard")) {
            AppConstant.vehicleTag = AppConstant.Tabasco_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
            AppConstant.vehicleTag = AppConstant.LionGolfN2_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil29P)) {
            AppConstant.vehicleTag = AppConstant.LiUtil29P_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil32P)) {
            AppConstant.vehicleTag = AppConstant.LiUtil32P_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
            AppConstant.vehicleTag = AppConstant.LiUtil7000Wh_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
            AppConstant.vehicleTag = AppConstant.CRU_LA_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
            AppConstant.vehicleTag = AppConstant.Consumer_Briggs_Tag;
        } else {
            AppConstant.vehicleTag = AppConstant.LionGolf_Tag;
        }
        return finalName.replace("_", AppConstant.vehicleTag);
    }

    // check if file should be included in the list
    public static boolean checkForValidityBasedOnCarType(String filename) {
        if (AppConstant.CARTYPE.equals("FLA")) {
            return (AppUtility.containsIgnoreCase(filename, "ccdt")
                    || AppUtility.containsIgnoreCase(filename, "mcu")
                    || AppUtility.containsIgnoreCase(filename, "vcm"));
        } else {
            return (AppUtility.containsIgnoreCase(filename, "ccdt")
                    || AppUtility.containsIgnoreCase(filename, "mcu")
                    || AppUtility.containsIgnoreCase(filename, "vcm")
                    || AppUtility.containsIgnoreCase(filename, "bms"));
        }
    }
}
