package com.cc.ccdtdiagapp;

import android.os.Environment;
import android.util.Log;

import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class CCDTDiagAppException.<br>
 * This class is used to used to create an exception log on external storage.
 * It internally uses a try catch to catch and log all its generated exceptions to
 * the system console and not to itself thereby avoiding cyclic exception creation. <br>
 *
 * @see Exception
 */
public class CCDTDiagAppException extends Exception {
    String logFile;
    private final String DATE_TIME_STAMP = "yyyy_MM_dd_HH_mm_ss_SSS";
    Throwable mCause;
    String mMessage;
    private static CCDTDiagAppException mCCDTDiagAppException;

    private CCDTDiagAppException() {

    }

    private CCDTDiagAppException(String message, Throwable cause) {
        super(message, cause);
        this.mMessage = message;
        this.mCause = cause;
        createAppLogFile();
    }

    /**
     * Used to get ccdtDiagAppException instance.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     * @return the instance
     */
    public static CCDTDiagAppException getCCDTDiagAppExceptionManager(String message, Throwable cause) {

        // Each call makes a new instance with its own message and cause, so appendLog writes the
        // error just reported.
        mCCDTDiagAppException = new CCDTDiagAppException(message, cause);
        return mCCDTDiagAppException;
    }

    /*
     * Creates the log directory and sets the path of a CCDTDiagApp log file
     * named with the date and time stamp.
     */
    private void createAppLogFile() {

        // Minute precision, so every log made in the same minute goes to one file.
        String dateTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(new Date());
        File file = Environment.getExternalStorageDirectory();
        // format never returns null, so this branch always runs and logFile is always set.
        if (dateTime != null) {
            String directoryPath = file.getAbsolutePath()
                    + "/Download/CCDT/Log/AppLog";
            File ccdtLogDirectory = new File(directoryPath);
            // The mkdirs result is not checked. If the folder is missing, the FileWriter below
            // fails and that IOException is caught there.
            ccdtLogDirectory.mkdirs();
            String appLogFileName = "/CCDT_" + dateTime + ".log";
            logFile = directoryPath + appLogFileName;
        }
    }

    /**
     * To append the error/exception to the file.
     */
    public void appendLog() {
        // Logcat always gets the entry; the file gets it only when logging is enabled in
        // preferences.
        Log.e(mMessage, mCause != null ? mCause.getLocalizedMessage() : "");

        if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
            try {
                // Append mode (true) keeps earlier entries in the file.
                BufferedWriter logFileWriter = new BufferedWriter(new FileWriter(logFile, true));

                if (this.mCause != null) {
                    logFileWriter.append((this.mMessage + " : " + this.mCause.getMessage()));
                } else {
                    logFileWriter.append(this.mMessage);
                }
                logFileWriter.newLine();
                logFileWriter.close();

            } catch (IOException e) {
                // IO errors are only printed, never thrown, so logging cannot raise a new
                // exception.
                e.printStackTrace();
            }
        }

    }
}
