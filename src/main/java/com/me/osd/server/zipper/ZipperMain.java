/*
 * Reads a JSON array of driver folder descriptions from the first command-line argument, zips each
 * folder into an HTTP repository directory under a timestamped name, and prints one JSON object to
 * standard output. main hands each entry to compressDriverFolder, which resolves the folder path,
 * checks that it exists, records its total size, picks an unused zip name, writes the archive and
 * records the zip's size. A failure inside one entry's try block is appended to the shared error
 * buffer and skips only that entry; the printed object carries both the error text and the entries
 * that finished.
 */
package com.me.osd.server.zipper;

import com.me.devicemanagement.onpremise.server.fileaccess.FileAccessImpl;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipperMain {

    public static void main(String[] args) throws Exception {
        
        // The response has two keys: errorString, which is empty when nothing failed, and
        // zipFileDetails, which holds the processed entries.
        JSONObject finalResposnse = new JSONObject();
        StringBuilder errorString = new StringBuilder();
        
        JSONArray processedDriverPaths = new JSONArray();
        
        try {
            
            validateArguments(args);
            JSONArray driverPaths = new JSONArray(args[0]);
            
            for (int index = 0; index < driverPaths.length(); index++) {
                // A non-object element throws a ClassCastException that is caught below and stops
                // all remaining entries, while earlier entries stay in processedDriverPaths.
                JSONObject driverPathDetails = (JSONObject) driverPaths.get(index);
                compressDriverFolder(driverPathDetails, processedDriverPaths, errorString);
            }

        } catch (Exception e) {
            errorString.append("Exception while compressing drivers"+e.toString()+"\n");
        }
        
        finalResposnse.put("errorString",errorString.toString());
        finalResposnse.put("zipFileDetails", processedDriverPaths);
        
        PrintStream myout = new PrintStream(new FileOutputStream(FileDescriptor.out));
        myout.print(finalResposnse.toString());
    }

    private static void compressDriverFolder(JSONObject driverPathDetails, JSONArray processedDriverPaths, StringBuilder errorString) throws JSONException {
        // A missing key throws JSONException before the try block, so it reaches main's catch and
        // aborts every later entry rather than just this one.
        String rootFolderPath = driverPathDetails.getString("STORAGE_LOCATION");
        String driverPath = driverPathDetails.getString("DRIVER_LIBRARY_PATH");
        String httpRepositoryPath = driverPathDetails.getString("httpRepositoryPath");
        String absoluteDriverFolderPath = getFolderPath(rootFolderPath, driverPath);

        try {
            
            validateWhetherFileExists(absoluteDriverFolderPath);
            
            // The input object itself is mutated and later appended, so each output entry is the
            // input keys plus folderSize, zipFileName and zipFileSize.
            driverPathDetails.put("folderSize", getFolderSize(absoluteDriverFolderPath, null));

            String zipFilePath = getZipFileAbsolutePath(driverPathDetails, httpRepositoryPath, (new FileAccessImpl()).getFileName(absoluteDriverFolderPath));
            
            List<String> filesList = (new FileAccessImpl()).getAllFilesList(absoluteDriverFolderPath, null, null);

            // Entry names are made relative to rootFolderPath, not to the driver folder, so they
            // keep the driver path: root "/store" and file "/store/drv/a/x.inf" give entry
            // "drv/a/x.inf".
            createZipFile(rootFolderPath, zipFilePath, filesList);
            
            driverPathDetails.put("zipFileSize", (new FileAccessImpl()).getFileSize(zipFilePath));

            // An entry is appended only after its zip is written and measured.
            processedDriverPaths.put(driverPathDetails);
            
        } catch (Exception e) {
            errorString.append("Exception while compressing "+absoluteDriverFolderPath+e.toString() +"\n");
        }
    }

    /**
     * Sums the sizes of every file listed under directory; a non-empty fileNames restricts the sum
     * to files whose bare name appears in it, and a null or empty list counts all files.
     */
    private static Long getFolderSize(String directory, List<String> fileNames) throws Exception {

        long length = 0;
        List<String> filesListWithPath = (new FileAccessImpl()).getAllFilesList(directory, null, null);

        for (String fileNameWithPath : filesListWithPath) {
            if (fileNames != null && !fileNames.isEmpty()) {
                String fileName = (new FileAccessImpl()).getFileName(fileNameWithPath);
                if (fileNames.contains(fileName)) {
                    length += (new FileAccessImpl()).getFileSize(fileNameWithPath);
                }
            } else {
                length += (new FileAccessImpl()).getFileSize(fileNameWithPath);
            }
        }

        return length;
    }

    private static void validateWhetherFileExists(String folder) throws Exception{
        boolean isFileExists = (new FileAccessImpl()).isFileExists(folder);
        if(!isFileExists){
            throw new Exception("No folder exists with given path : "+folder);
        }
        
    }

    
    private static String getZipFileAbsolutePath(JSONObject driverPathDetails,String httpRepositoryPath, String folderName) throws InterruptedException, JSONException {
        if(!httpRepositoryPath.endsWith(File.separator)){
            httpRepositoryPath +=File.separator;
        }
        // Retry with a new timestamp until the zip file name is unused
        String zipFilePath = httpRepositoryPath+ folderName+"_"+System.currentTimeMillis()+".zip";
        // For folder "a" the name is "a_<millis>.zip"; while that file exists, the code waits 50
        // ms and rebuilds the name from the new time, returning only once a free name is found.
        while(new FileAccessImpl().isFileExists(zipFilePath)){
            Thread.sleep(50);
            zipFilePath = httpRepositoryPath+ folderName+"_"+System.currentTimeMillis()+".zip";
        }
        
        driverPathDetails.put("zipFileName", (new FileAccessImpl()).getFileName(zipFilePath));
        return zipFilePath;
    }
    
    private static void validateArguments(String[] args) throws Exception{
        if(args == null || args.length == 0){
            throw new Exception("No arguments specified");
        }   
    }
    
    private static void createZipFile(String rootFolderPath,String zipFilePath,List<String> filesList) throws Exception{
        FileOutputStream fileStream = null;
        try {
            // Closing zip first writes the archive's trailing directory before the file stream is
            // closed in finally; if adding files throws, only the file stream is closed.
            HashMap streamMap = (new FileAccessImpl()).getOutputStream(zipFilePath);
            fileStream = (FileOutputStream) streamMap.get("outputstream");
            ZipOutputStream zip = new ZipOutputStream(fileStream);

            addfilesToZip(rootFolderPath, filesList, zip);
            zip.close();
        }
        finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }

    /**
     * Adds a separator only when neither side supplies one, so "/a/" and "/b" give "/a//b", and an
     * empty root returns the relative path unchanged.
     */
    private static String getFolderPath(String rootFolderPath, String relativePath) {
        if (rootFolderPath.equals("")) {
            return relativePath;
        } else if (rootFolderPath.endsWith(File.separator) || relativePath.startsWith(File.separator)) {
            return rootFolderPath + relativePath;
        } else {
            return rootFolderPath + File.separator + relativePath;
        }
    }

    private static void addfilesToZip(String rootFolderPath, List<String> files, ZipOutputStream zip) throws Exception {
        byte[] bytes = new byte[1024];
        int len;
        // Entry names are relative to the root folder, without a leading separator. With an empty
        // root, a relative path has no separator to skip and is kept whole.
        int prefixLength = rootFolderPath.endsWith(File.separator) ? rootFolderPath.length() : rootFolderPath.length() + 1;
        
        for (String file : files) {
            InputStream fis = null;
            try {
                fis = (new FileAccessImpl()).getInputStream(file);

                zip.putNextEntry(new ZipEntry(rootFolderPath.isEmpty() && !file.startsWith(File.separator) ? file : file.substring(prefixLength)));

                while ((len = fis.read(bytes)) > 0) {
                    zip.write(bytes, 0, len);
                }
                zip.closeEntry();
            } catch (Exception e) {
                // Any read or write failure is rethrown unchecked after finally closes the input,
                // and compressDriverFolder's catch records it for the whole folder.
                throw new RuntimeException(e);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }

        }
    }
}
