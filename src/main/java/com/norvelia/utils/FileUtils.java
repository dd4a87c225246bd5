package com.norvelia.utils;

import android.content.Context;

import com.norvelia.application.ApplicationController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends text lines to files: logs under the app's files folder, tour GPS points to CSV files.
 */
public class FileUtils {

    /**
     * Appends data as one line to dirName/fileName under the app's files folder, e.g.
     * ("...", "/com.norvelia", "/ci_location_update_logs.txt"). Nothing is written before the
     * application has started.
     */
    public static void writeToFile(String data, String dirName, String fileName) {
        Context context = ApplicationController.getContext();
        if (context == null) {
            return;
        }
        appendLine(new File(new File(context.getFilesDir(), dirName), fileName), data);
    }

    /**
     * Appends one CSV line to fileName in the folder dirPath (a full path), creating both as
     * needed.
     */
    public static void writeCsv(String data, String dirPath, String fileName) {
        appendLine(new File(dirPath, fileName), data);
    }

    private static void appendLine(File file, String data) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(data + "\n");
        } catch (IOException e) {
            Logger.debug("Could not write " + file + ": " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
