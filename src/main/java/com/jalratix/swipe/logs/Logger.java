/*
 * Appends one line per call to swipe_log.txt in the app's files folder, in the form "yyyy-MM-dd
 * HH:mm:ss : message". The file is opened in append mode and closed on each call.
 */
package com.jalratix.swipe.logs;

import com.jalratix.swipe.core.Manager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends records to the app's log file in its files folder.
 */
public class Logger {

    private static final String LOG_FILE_NAME = "swipe_log.txt";

    public static void addRecordToLog(String message) {
        File logFile = new File(Manager.getAppContext().getFilesDir(), LOG_FILE_NAME);
        try {
            // The true argument appends to the file, which is created if it is missing.
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " : " + message);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            // On an I/O failure the stack trace is printed and the record is lost; callers are not
            // told.
            e.printStackTrace();
        }
    }
}
