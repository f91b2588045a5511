package com.cc.ccdtdiagapp.utilities.filehandler;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * App storage helpers: the folders under filesDir the app writes into, and the engineering folder
 * picked in Settings (a document tree whose URI is kept in the default preference "enggParentRoot").
 */
public class StorageUtil {

    /**
     * Every folder under filesDir that the logs, fault files and graph files are written into. The
     * upgrade packages' folder is not made here: LoadUpgradeFiles unpacks Download.zip into it when
     * it is missing.
     */
    private static final String[] CCDT_FOLDERS = {AppConstant.Subscribe_Log_Files_Path, AppConstant.Upgrade_Log_Files_Path,
            AppConstant.FAULTS_FOLDER, AppConstant.Graph_File_Path, AppConstant.Graph_SnapShot_File_Path};

    private final Context context;

    public StorageUtil(Context context) {
        this.context = context;
    }

    /**
     * Creates the folders that do not exist yet; existing folders and their files are kept.
     */
    public void createCCDTLogFolders() {
        for (String folder : CCDT_FOLDERS) {
            File dir = new File(context.getFilesDir(), folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Names of the plain files (not sub-folders) in the document tree treeUri, or null when the
     * tree is gone.
     */
    public static List<String> listFiles(Context context, Uri treeUri) {
        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
        if (pickedDir == null || !pickedDir.exists()) {
            return null;
        }
        List<String> fileNames = new ArrayList<>();
        for (DocumentFile file : pickedDir.listFiles()) {
            if (!file.isDirectory()) {
                fileNames.add(file.getName());
            }
        }
        return fileNames;
    }

    /**
     * Extracts the zip zipFileName of the engineering folder into filesDir/bin/download/, like a
     * release package, and returns the name of its last entry (the image to upgrade with). Returns
     * null when no engineering folder is set or the zip is not in it.
     */
    public static String unzipFromUriAndRetFileName(String zipFileName) throws IOException {
        Context context = CCDTDiagApp.getAppContext();
        String stringUri = PreferenceManager.getDefaultSharedPreferences(context).getString("enggParentRoot", null);
        if (stringUri == null) {
            return null;
        }
        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(stringUri));
        DocumentFile zipFile = pickedDir == null ? null : pickedDir.findFile(zipFileName);
        if (zipFile == null) {
            return null;
        }

        FileWrite.createDirectoryIfNotExists(AppConstant.Upgrade_Files_From_Download);
        File targetDir = new File(context.getFilesDir(), AppConstant.Upgrade_Files_From_Download);
        String targetDirPath = targetDir.getCanonicalPath() + File.separator;
        String filename = null;

        InputStream inputStream = context.getContentResolver().openInputStream(zipFile.getUri());
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                filename = ze.getName();
                File file = new File(targetDir, filename);
                // An entry whose path leaves the download folder, such as "../x", stops the extraction.
                if (!file.getCanonicalPath().startsWith(targetDirPath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + filename);
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    org.apache.commons.io.IOUtils.copy(zis, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        return filename;
    }
}
