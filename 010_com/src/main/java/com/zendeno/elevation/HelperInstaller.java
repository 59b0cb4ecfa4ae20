/*
 * Makes sure a Windows service running the jphelper executable from this distribution exists and
 * is started, copying the distribution into Program Files first when it sits elsewhere. runHelper
 * drives the flow. chooseInstallDir decides whether BASE_DIR can be used as it is or must be
 * copied through installIntoProgramFiles, and ensureServiceRunning then finds or installs a
 * matching service and starts it with the given arguments. The copy lives in a folder keyed by a
 * SHA-1 of BASE_DIR's path, uses numbered subfolders and is replaced only when it differs from the
 * file list built by collectInstallFiles. Every path through runHelper ends in System.exit.
 */
package com.zendeno.elevation;

import com.welneria.framework.io.FileUtils;
import com.exe4j.runtime.util.FileUtil;
import com.exe4j.runtime.util.NullOutputStream;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.attach.NativeLibDirs;
import com.zendeno.attach.Win32Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

public class HelperInstaller {
    /**
     * Exit status runHelper uses when startHelperService reports access denied, a missing service
     * or ELEVATION_ERROR_CODE.
     */
    public static final int CANCEL_EXIT_CODE = 15;
    /**
     * Relative to BASE_DIR or to an installed copy; collectInstallFiles lists it by name, and
     * resolveBaseDir relies on the helper folder sitting under bin.
     */
    public static final String HELPER_EXECUTABLE_PATH = "bin\\helper\\jphelper.exe";
    private static final int ELEVATION_ERROR_CODE = 5000;

    private static final String SERVICE_NAME = "ZendeNo Helper";
    private static final String AGENTS_DIR_NAME = "zendeno_agents";
    private static final String HELPER_DIR_NAME = "helper";

    /**
     * True only when the system property zendeno.forceServiceInstall is "true", ignoring case. It
     * skips both early returns in chooseInstallDir and the Program Files test in
     * getInstallDirIfNeeded, so a copy is always made.
     */
    private static final boolean FORCE_SERVICE_INSTALL = Boolean.getBoolean("zendeno.forceServiceInstall");
    /**
     * Root of the running distribution; every path built by collectInstallFiles is relative to it.
     */
    public static final File BASE_DIR = resolveBaseDir();
    /**
     * Caches the copy made by chooseInstallDir so later calls in the same process reuse it instead
     * of running installIntoProgramFiles again; access is guarded by that method's
     * synchronization.
     */
    private static File installedDir;

    /**
     * Without the exe4j.moduleName property the base is user.dir\dist. Otherwise it climbs up from
     * the launcher. For X\bin\helper\jphelper.exe the parent X\bin\helper is named helper and is
     * skipped to X\bin, then one more step gives X; for X\bin\tool.exe it goes X\bin, then X.
     */
    private static File resolveBaseDir() {
        File file;
        String moduleFileName = System.getProperty("exe4j.moduleName");
        if (moduleFileName == null) {
            file = new File(System.getProperty("user.dir"), "dist");
        } else {
            file = new File(moduleFileName).getParentFile();
            if (file.getName().equals(HELPER_DIR_NAME)) {
                file = file.getParentFile();
            }
            file = file.getParentFile();
        }
        return FileUtil.getCanonicalFile(file);
    }

    /**
     * Returns BASE_DIR directly if its path starts with the canonical Program Files path or
     * Win32Helper.hasSystemAccess accepts it; otherwise it copies the distribution once and
     * returns the cached installedDir afterwards.
     */
    private static synchronized File chooseInstallDir() throws Exception {
        File programFilesDir = getProgramFilesDir();
        if (!FORCE_SERVICE_INSTALL && BASE_DIR.getAbsolutePath().startsWith(programFilesDir.getAbsolutePath())) {
            HelperService.log("Already installed into program files");
            return BASE_DIR;
        }
        if (!FORCE_SERVICE_INSTALL && Win32Helper.hasSystemAccess(BASE_DIR.getAbsolutePath())) {
            HelperService.log("SYSTEM has access to " + BASE_DIR);
            return BASE_DIR;
        }
        if (installedDir == null) {
            installedDir = installIntoProgramFiles();
        }
        return installedDir;
    }

    /**
     * Unlike chooseInstallDir, this skips the SYSTEM access check and the cache. It copies
     * whenever BASE_DIR is outside Program Files or the force flag is set, and returns null when
     * no copy is needed.
     */
    public static File getInstallDirIfNeeded() throws NoSuchAlgorithmException, IOException {
        if (FORCE_SERVICE_INSTALL || !BASE_DIR.getAbsolutePath().startsWith(getProgramFilesDir().getAbsolutePath())) {
            return installIntoProgramFiles();
        } else {
            return null;
        }
    }

    private static File getProgramFilesDir() {
        return FileUtil.getCanonicalFile(WinFileSystem.getProgramFilesDirectory());
    }

    private static File installIntoProgramFiles() throws IOException {
        // The folder name is the unpadded URL-safe Base64 form of the 20-byte SHA-1 of BASE_DIR's
        // absolute path, which is 27 characters. Each distribution location therefore gets its own
        // folder, and the name holds no path separator.
        String idFromPath = Base64.getUrlEncoder().withoutPadding().encodeToString(sha1Digest().digest(
                BASE_DIR.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));
        File agentsDir = new File(new File(getProgramFilesDir(), AGENTS_DIR_NAME), idFromPath);

        // mkdirs returns false both on failure and when the folder already exists, so success is
        // judged by isDirectory afterwards.
        agentsDir.mkdirs();
        if(!agentsDir.isDirectory()) {
            throw new IOException("Could not create directory " + agentsDir.getAbsolutePath());
        }

        SortedSet<String> installFiles = collectInstallFiles();

        File installDir;
        // Installations live in numbered subfolders. A result of 0 means none exists, and the
        // first copy then goes to folder 1.
        int latestVersion = findLatestVersion(agentsDir);
        if (latestVersion != 0) {
            installDir = new File(agentsDir, Integer.toString(latestVersion));
            HelperService.log("Existing installation at " + installDir.getAbsolutePath());
            if (!isInstallationOutdated(installFiles, installDir)) {
                return installDir;
            } else {
                // The outdated folder is renamed before it is deleted, so nothing inside it is
                // removed unless the whole folder can be moved. Any stale .backup left by an
                // earlier attempt is cleared first so the rename target is free.
                File backupDir = new File(agentsDir, installDir.getName() + ".backup");
                FileUtils.deleteRecursively(backupDir);
                if (!installDir.renameTo(backupDir)) {
                    // the existing installation could not be moved away, use the next version number
                    installDir = new File(agentsDir, Integer.toString(latestVersion + 1));
                } else {
                    // cleanup backup
                    FileUtils.deleteRecursively(backupDir);
                }
            }
        } else {
            installDir = new File(agentsDir, "1");
        }
        HelperService.log("Installing into " + installDir.getAbsolutePath());

        // The target is either a fresh number or a path whose old folder was just moved away, so
        // no files from the previous version remain mixed in.
        copyFiles(installFiles, installDir);

        HelperService.log("Installation completed");

        return installDir;
    }

    /**
     * SHA-1 is an algorithm every Java platform must provide, so the checked exception is wrapped
     * rather than declared.
     */
    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names are relative to BASE_DIR and use backslashes, so the same relative path serves as both
     * source and target.
     */
    private static void copyFiles(Collection<String> installFiles, File installDir) throws IOException {
        for (String fileName : installFiles) {
            File targetFile = new File(installDir, fileName);
            File targetDir = targetFile.getParentFile();
            targetDir.mkdirs();
            FileUtil.copyFile(new File(BASE_DIR, fileName), targetFile);
        }
    }

    /**
     * Returns true on the first missing file, the first file whose SHA-1 differs from the copy in
     * BASE_DIR, or any regular file in the installation that is not in installFiles. Any exception
     * also counts as outdated, which leads to a reinstall.
     */
    private static boolean isInstallationOutdated(Set<String> installFiles, File installDir) {
        try {
            for (String file : installFiles) {
                File dstFile = new File(installDir, file);
                if (!dstFile.isFile()) {
                    HelperService.log("Missing file " + dstFile.getAbsolutePath());
                    return true;
                }
                if (!Arrays.equals(fileDigest(dstFile), fileDigest(new File(BASE_DIR, file)))) {
                    HelperService.log("Changed file " + dstFile.getAbsolutePath());
                    return true;
                }
            }
            HelperService.log("No changed files in " + installDir);
            // Test for deleted files
            Path installDirCanon = FileUtil.getCanonicalFile(installDir).toPath();
            // Strips the canonical folder plus one separator to get a relative name. For
            // C:\P\z\abc\2 (12 characters) the prefix is 13, so C:\P\z\abc\2\bin\agent.jar becomes
            // bin\agent.jar, which matches the backslash form used in installFiles.
            int prefixLength = installDirCanon.toString().length() + 1;
            try (Stream<Path> stream = Files.walk(installDirCanon)) {
                // anyMatch stops at the first extra file it finds.
                boolean removedFile = stream.anyMatch(p -> {
                    if (Files.isRegularFile(p)) {
                        if (!installFiles.contains(p.toString().substring(prefixLength))) {
                            HelperService.log("Removed file " + p.toString().substring(prefixLength) + ", " + installFiles);
                            return true;
                        }
                    }
                    return false;
                });
                if (removedFile) {
                    return true;
                } else {
                    HelperService.log("No removed files in " + installDir);
                }
            }
        } catch (Exception e) {
            HelperService.logThrowable(e);
            return true;
        }
        return false;
    }

    /**
     * Streams the file through a DigestOutputStream into a NullOutputStream, so only the hash is
     * produced.
     */
    private static byte[] fileDigest(File file) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            FileUtils.copy(is, new DigestOutputStream(new NullOutputStream(), digest));
        }
        return digest.digest();
    }

    /**
     * Finds the latest installation number and removes older left-over installations.
     */
    private static int findLatestVersion(File directory) {
        // Folders whose names are not integers, such as 3.backup, map to 0, and a missing or
        // unlistable directory also yields 0. With folders 1, 3 and 3.backup present the result is
        // 3, and folders 1 and 2 are tried for removal.
        int latestVersion = Arrays.stream(Optional.ofNullable(directory.listFiles()).orElse(new File[0]))
                .filter(File::isDirectory)
                .mapToInt(f -> {
                    try {
                        return Integer.parseInt(f.getName());
                    } catch (Exception e) {
                        return 0;
                    }
                })
                .max().orElse(0);
        for (int i = 1; i < latestVersion; i++) {
            File extractDir = new File(directory, Integer.toString(i));
            File backupDir = new File(extractDir.getParentFile(), extractDir.getName() + ".backup");
            FileUtils.deleteRecursively(backupDir);
            // A folder that cannot be renamed is left in place; because it stays below the latest
            // number, the next call tries it again.
            if (extractDir.renameTo(backupDir)) {
                HelperService.log("Cleaning up left over installation " + extractDir.getAbsolutePath());
                FileUtils.deleteRecursively(backupDir);
            }
        }
        return latestVersion;
    }

    private static SortedSet<String> collectInstallFiles() throws IOException {
        // Six entries are listed by name, and the rest come from directory scans.
        List<String> files = new ArrayList<>(Collections.singletonList("bin\\agent.jar"));

        FilenameFilter fileNameFilter = (dir, name) -> true;

        files.addAll(Arrays.asList(
                "bin\\attach.jar",
                HELPER_EXECUTABLE_PATH,
                "bin\\jpenable.exe",
                "bin\\jpdump.exe",
                "lib\\nanoxml-2.2.3.jar"
        ));

        collectFiles(files, "bin\\options", fileNameFilter);
        // The filter applies at every depth, so any file or folder inside .install4j whose name
        // ends in .cfg is left out.
        collectFiles(files, ".install4j", (dir, name) -> !name.endsWith(".cfg"));
        collectFiles(files, "jre", fileNameFilter);

        // Adds each subfolder of bin whose name starts with win. A missing bin folder gives null
        // and adds nothing.
        String[] winOS = new File(BASE_DIR, "bin").list((dir, name) -> name.startsWith("win")
                && new File(dir, name).isDirectory());
        if (winOS != null) {
            for (String s : winOS) {
                collectFiles(files, "bin\\" + s, fileNameFilter);
            }
        }

        // The TreeSet drops duplicates and gives a sorted order for both copying and comparison.
        return new TreeSet<>(files);
    }

    /**
     * Recurses with the same filter and adds backslash paths relative to BASE_DIR. A folder that
     * is missing or cannot be listed is skipped.
     */
    private static void collectFiles(Collection<String> files, String relPath, FilenameFilter nameFilter) {
        File[] moreFiles = new File(BASE_DIR, relPath).listFiles(nameFilter);
        if (moreFiles != null) {
            for (File f : moreFiles) {
                if (f.isFile()) {
                    files.add(relPath + "\\" + f.getName());
                } else if (f.isDirectory()) {
                    collectFiles(files, relPath + "\\" + f.getName(), nameFilter);
                }
            }
        }
    }

    /**
     * Looks for a service whose binary is this helper, trying "ZendeNo Helper", then "ZendeNo
     * Helper 2", "ZendeNo Helper 3" and so on. The first name that does not exist (error 1060)
     * is then installed fresh.
     */
    private static void ensureServiceRunning(File baseDir, String args) throws IOException, CancelledException {
        // Each candidate service's binary path is unquoted, made canonical and compared with this
        // file.
        File helperFile = FileUtil.getCanonicalFile(new File(baseDir, HELPER_EXECUTABLE_PATH));
        String serviceName = SERVICE_NAME;
        boolean installService;
        try {
            // The loop ends only when a service binary matches helperFile, in which case that
            // service is reused, or when a lookup throws. Any service error other than 1060 is
            // wrapped as IOException, which runHelper turns into exit status 1.
            File serviceFile = new File(stripQuotes(Win32Services.getServiceBinary(serviceName))).getCanonicalFile();
            int counter = 2;
            while ( ! serviceFile.equals(helperFile) ) {
                serviceName = SERVICE_NAME + ' ' + counter++;
                serviceFile = new File(stripQuotes(Win32Services.getServiceBinary(serviceName))).getCanonicalFile();
            }
            installService = false;
        } catch (Win32Services.ServiceException e) {
            if(e.getErrorCode() == 1060) {
                installService = true;
            } else {
                throw new IOException("service exception", e);
            }
        }
        startHelperService(helperFile, serviceName, args, installService);
    }

    /**
     * Removes at most one leading and one trailing quote; null is returned unchanged.
     */
    private static String stripQuotes(String s) {
        if (s != null) {
            if (s.startsWith("\"")) {
                s = s.substring(1);
            }
            if (s.endsWith("\"")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    private static void startHelperService(File helperFile, String serviceName, String args, boolean installService) throws IOException, CancelledException {
        String fullServiceName;
        try {
            fullServiceName = serviceName;
            HelperService.log("Starting service " + fullServiceName + ": " + helperFile.getAbsolutePath() + ", port: " + args + ", install: " + installService);
            if (installService) {
                // The same name serves as both the service name and the display name.
                Win32Services.installService(serviceName, fullServiceName, helperFile.getAbsolutePath());
            }
            try {
                try {
                    // Stopping first means a service that is already running is restarted with the
                    // new args. Errors from the stop are ignored.
                    Win32Services.stopService(serviceName);
                } catch (Win32Services.ServiceException ignored) {
                }
                // When zendeno.logServicePassThrough is set, its value is passed to the service as
                // -Djprofiler.logService.
                String logServicePassthrough = System.getProperty("zendeno.logServicePassThrough");
                if (logServicePassthrough != null) {
                    Win32Services.startService(serviceName, new String[]{args, "-J-Djprofiler.logService=" + logServicePassthrough});
                } else {
                    Win32Services.startService(serviceName, new String[]{args});
                }
            } catch (Win32Services.ServiceException istE) {
                // Error 1056 from the start is tolerated and counts as success; any other error
                // goes to the outer handler.
                if (istE.getErrorCode() != 1056) {
                    throw istE;
                }
            }
        } catch (Win32Services.ServiceException e) {
            HelperService.log("Service could not be started with code: " + e.getErrorCode());
            // These three codes become CancelledException, so runHelper exits with
            // CANCEL_EXIT_CODE instead of 1.
            if (e.getErrorCode() == 5 // Access is denied.
                    || e.getErrorCode() == 1060 // The specified service does not exist as an installed service.
                    || e.getErrorCode() == ELEVATION_ERROR_CODE) {
                throw new CancelledException();
            } else {
                throw new IOException("service exception", e);
            }
        }
    }

    /**
     * NativeLibDirs.init runs before the Win32Helper and Win32Services calls that follow. The
     * method never returns normally: it exits with 0 on success, with CANCEL_EXIT_CODE on
     * cancellation and with 1 on any other Throwable, which is logged first.
     */
    public static void runHelper(String args) {
        try {
            NativeLibDirs.init();
            File baseDir = chooseInstallDir();
            ensureServiceRunning(baseDir, args);
        } catch (CancelledException e) {
            System.exit(CANCEL_EXIT_CODE);
        } catch (Throwable t) {
            HelperService.logThrowable(t);
            System.exit(1);
        }
        System.exit(0);
    }
}
