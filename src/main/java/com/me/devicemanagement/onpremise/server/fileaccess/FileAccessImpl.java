package com.me.devicemanagement.onpremise.server.fileaccess;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * File access for the zipper, on java.io.
 */
public class FileAccessImpl {

    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    /**
     * Every regular file under the folder, at any depth, as paths that begin with the folder path.
     * A null filter lists every file; a null list starts a new one.
     */
    public List<String> getAllFilesList(String folderPath, FileFilter filter, List<String> filesList) {
        if (filesList == null) {
            filesList = new ArrayList<String>();
        }
        for (File file : new File(folderPath).listFiles(filter)) {
            if (file.isDirectory()) {
                getAllFilesList(file.getPath(), filter, filesList);
            } else if (file.isFile()) {
                filesList.add(file.getPath());
            }
        }
        return filesList;
    }

    public long getFileSize(String filePath) {
        return new File(filePath).length();
    }

    public boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * The stream is returned under the key "outputstream"; the caller closes it.
     */
    public HashMap<String, Object> getOutputStream(String filePath) throws FileNotFoundException {
        HashMap<String, Object> streamMap = new HashMap<String, Object>();
        streamMap.put("outputstream", new FileOutputStream(filePath));
        return streamMap;
    }

    public InputStream getInputStream(String filePath) throws FileNotFoundException {
        return new FileInputStream(filePath);
    }
}
