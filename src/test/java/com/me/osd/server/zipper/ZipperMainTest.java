/*
 * Tests the zipper's command-line entry point end to end by running it in a child JVM with a JSON
 * array of entries and parsing the JSON it prints. Each test writes driver files under a temporary
 * storage folder "root" and builds entries that name the storage location, driver path and
 * repository. It then checks the reported errorString and zipFileDetails, and checkZip opens each
 * archive to compare its entries with the files written.
 */
package com.me.osd.server.zipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipperMainTest {

    /**
     * JUnit gives each test a fresh temporary directory, so the "root" and repository folders
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    // main prints on FileDescriptor.out, so it runs in a child JVM as the calling server starts it.
    // It runs in the storage folder, so that a relative driver path names the same files.
    private JSONObject runZipper(String... args) throws Exception {
        // The child uses the test JVM's own java executable and class path, so it finds ZipperMain
        // and its libraries.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ZipperMain.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts any stack trace into the output that the exit-code
        // assertion prints on failure.
        Process process = new ProcessBuilder(command).directory(Files.createDirectories(dir.resolve("root")).toFile())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return new JSONObject(output);
    }

    // Writes each file, named relative to the storage folder "root", and gives that folder's path.
    private String storage(Map<String, String> files) throws Exception {
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = dir.resolve("root").resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        // Repeated calls write into the same folder and return the same path, so the hp and dell
        // files end up side by side.
        return dir.resolve("root").toString();
    }

    private JSONObject entry(String rootFolderPath, String driverPath, Path httpRepositoryPath) {
        return new JSONObject().put("STORAGE_LOCATION", rootFolderPath).put("DRIVER_LIBRARY_PATH", driverPath)
                .put("httpRepositoryPath", httpRepositoryPath.toString());
    }

    @Test
    public void zipsEachDriverFolderIntoItsRepository() throws Exception {
        // Map.of has no fixed iteration order, so checkZip looks entries up by name rather than
        // relying on order.
        Map<String, String> hpFiles = Map.of("drivers/hp/hp.inf", "hp driver", "drivers/hp/x64/hp.sys", "hp system file");
        Map<String, String> dellFiles = Map.of("drivers/dell/dell.inf", "dell");
        storage(hpFiles);
        String root = storage(dellFiles);
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Path otherRepo = Files.createDirectories(dir.resolve("other repo"));

        // Each path is given once without and once with a trailing separator; an empty storage
        // location takes the driver path as it is.
        JSONArray entries = new JSONArray().put(entry(root, "drivers/hp", repo))
                .put(entry(root + File.separator, "drivers/dell", Path.of(otherRepo + File.separator)))
                .put(entry("", "drivers/hp", repo));
        JSONObject response = runZipper(entries.toString());

        assertEquals("", response.getString("errorString"));
        JSONArray details = response.getJSONArray("zipFileDetails");
        assertEquals(3, details.length());
        checkZip(details.getJSONObject(0), "hp", repo, hpFiles);
        checkZip(details.getJSONObject(1), "dell", otherRepo, dellFiles);
        checkZip(details.getJSONObject(2), "hp", repo, hpFiles);
    }

    private void checkZip(JSONObject details, String folderName, Path repo, Map<String, String> files) throws Exception {
        // The contents are ASCII, so string length equals byte count: for hp, 9 + 14 = 23 bytes.
        assertEquals(String.join("", files.values()).length(), details.getLong("folderSize"));
        String zipFileName = details.getString("zipFileName");
        // The name is the folder name, an underscore, digits and ".zip", as in hp_123.zip.
        assertTrue(zipFileName.matches(folderName + "_\\d+\\.zip"), zipFileName);
        Path zip = repo.resolve(zipFileName);
        assertEquals(Files.size(zip), details.getLong("zipFileSize"));

        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            assertEquals(files.size(), zipFile.size());
            for (Map.Entry<String, String> file : files.entrySet()) {
                // Entries are named by their path relative to the storage folder, such as
                // drivers/hp/x64/hp.sys, not relative to the zipped folder.
                String content = new String(zipFile.getInputStream(zipFile.getEntry(file.getKey())).readAllBytes());
                assertEquals(file.getValue(), content);
            }
        }
    }

    @Test
    public void reportsErrorsInErrorString() throws Exception {
        // With no arguments the child still exits with 0 and reports the problem only in
        // errorString.
        JSONObject response = runZipper();
        assertTrue(response.getString("errorString").contains("No arguments specified"));
        assertEquals(0, response.getJSONArray("zipFileDetails").length());

        String root = storage(Map.of("drivers/dell/dell.inf", "dell"));
        Path repo = Files.createDirectories(dir.resolve("repo"));

        // A missing folder is named and left out; the entries after it are still zipped.
        JSONArray entries = new JSONArray().put(entry(root, "drivers/missing", repo)).put(entry(root, "drivers/dell", repo));
        response = runZipper(entries.toString());
        // The expected message joins the storage location and the driver path with the platform
        // separator.
        String missingFolder = root + File.separator + "drivers/missing";
        assertTrue(response.getString("errorString").contains("No folder exists with given path : " + missingFolder));
        JSONArray details = response.getJSONArray("zipFileDetails");
        assertEquals(1, details.length());
        // Each detail echoes its entry's DRIVER_LIBRARY_PATH, which shows that the dell entry was
        // the one zipped.
        assertEquals("drivers/dell", details.getJSONObject(0).getString("DRIVER_LIBRARY_PATH"));

        // A missing key stops the run: the entries after it are not zipped.
        JSONObject noDriverPath = entry(root, "drivers/dell", repo);
        noDriverPath.remove("DRIVER_LIBRARY_PATH");
        entries = new JSONArray().put(noDriverPath).put(entry(root, "drivers/dell", repo));
        response = runZipper(entries.toString());
        // The message names the missing key, and no details are reported, not even for the valid
        // second entry.
        assertTrue(response.getString("errorString").contains("DRIVER_LIBRARY_PATH"));
        assertEquals(0, response.getJSONArray("zipFileDetails").length());
    }
}
