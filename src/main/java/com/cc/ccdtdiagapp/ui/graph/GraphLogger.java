package com.cc.ccdtdiagapp.ui.graph;

import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes to timestamp-named files under files/graph/log/ and starts a new file when the size limit
 * is reached. Delete removes files older than MaxDaysLogPersist days.
 */
public class GraphLogger {
    private final String DATE_TIME_STAMP = "yyyy_MM_dd_HH_mm_ss_SSS";
    private BufferedWriter _writer = null;
    private long _fileSize = 0;

    /**
     * 4*1024*1024 = 4,194,304 bytes.
     */
    public int MaxLogSize = 4*1024*1024; //Max log size before creating new file (Default)
    public int MaxDaysLogPersist = 4; //Set number of days log should be present (Default)


    /**
     * This method is used to write log message to file
     * @param message Log string
     * @return Returns true on success, false when no log file could be opened or the write failed
     */
    public boolean Log(String message)
    {
        boolean flag = false;
        try
        {
            int bytesLen = message.getBytes("UTF-8").length;
            // Size is counted in UTF-8 bytes. When the running total reaches MaxLogSize, the
            // message goes into a fresh file and the counter restarts at this message's length. A
            // file therefore stays under the limit unless one message alone reaches it.
            _fileSize += bytesLen;

            if(_writer == null || _fileSize >= MaxLogSize) {
                CreateNewFile();
                _fileSize = bytesLen;
            }

            if (_writer != null) {
                _writer.write(message);
                _writer.flush();
            }
            flag = _writer != null;
        }
        catch (Exception ex){
            ex.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public void CreateNewFile() {
        try {
            //Flush and close old writer
            if(_writer != null) {
                _writer.flush();
                _writer.close();
                _writer = null;
            }

            // The file name uses DATE_TIME_STAMP, and Delete parses it back to judge the file's
            // age, so the two must use the same pattern. FileWriter does not create the graph/log
            // folder, so it is made here when missing.
            String filePath = "/graph/log/";
            String fileName = _getCurrentTimeStamp();
            fileName += ".log";
            new File(CCDTDiagApp.getAppContext().getFilesDir(), filePath).mkdirs();
            _writer = new BufferedWriter(
                    new FileWriter
                            (new File(CCDTDiagApp.getAppContext().getFilesDir(),
                                    filePath+fileName)));
        } catch (Exception e) {
            Log.e("CCDT:", "Graph Log folder ---> " + e);
        }
    }

    public void Delete() {
        try {

            FilenameFilter textFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String lowercaseName = name.toLowerCase();
                    if (lowercaseName.endsWith(".log")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            // reading the graph log folder //
            File folder = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/");
            File[] list = folder.listFiles( textFilter );
            Date dateToCompare = _getMaxLogsPersistDate();
            for (File f : list) {
                if (!f.isFile()) {
                    continue;
                }

                String fileNameWithoutExt = f.getName().replace(".log", "");
                Date logDate = _convertStringToDate(fileNameWithoutExt);
                if(logDate != null && logDate.before(dateToCompare)) {
                    f.delete();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String _getCurrentTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_STAMP);
        Date now = new Date();
        return sdf.format(now);
    }

    private Date _convertStringToDate(String dateTimeStr) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_STAMP);
        return sdf.parse(dateTimeStr);
    }

    private Date _getMaxLogsPersistDate() {
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus MaxDaysLogPersist days, to the millisecond. With the default of
        // 4, files created more than 96 hours ago are removed.
        cal.add(Calendar.DATE, (-1*MaxDaysLogPersist));
        return cal.getTime();
    }

}
