package com.zendeno.frontend.jvmsettings;

import com.zendeno.app.ApplicationUtil;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.jvmlist.SearchType;
import com.welneria.framework.filedialog.NameUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the JVMs installed on this computer, in the usual install locations or by scanning the
 * local drives, and tells a listener which directory it searches and how many JVMs it found. The
 * listener can stop the search. Found JVMs get names unique among the found ones.
 */
public class JvmSearcher
{
    /**
     * Told about the progress of a search, which may run off the event thread.
     */
    public interface JvmSearchListener
    {
        void setDirectory(String directory);

        void setJVMsFound(int jvmsFound);

        boolean isCanceled();
    }

    /**
     * Directories up to this many levels below a search root are scanned.
     */
    private static final int MAX_DEPTH = 5;

    private final JvmSearchListener listener;
    private final SearchType searchType;
    private final List<JreInstall> jvms = new ArrayList<>();
    private final Set<String> homes = new HashSet<>();

    public JvmSearcher(JvmSearchListener listener, SearchType searchType)
    {
        this.listener = listener;
        this.searchType = searchType;
    }

    /**
     * Runs the search; NONE searches nothing. Errors are printed, not thrown, so the caller's
     * cleanup still runs.
     */
    public void runSearch()
    {
        try
        {
            switch (searchType)
            {
                case COMMON_LOCATIONS:
                    searchCommonLocations();
                    break;
                case LOCAL_HARD_DRIVES:
                    for (File root : getSearchRoots())
                    {
                        if (listener.isCanceled())
                        {
                            return;
                        }
                        scanDirectory(root, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return a new list of the found JVMs in the order they were found
     */
    public List<JvmInfo> getJvms()
    {
        return new ArrayList<>(jvms);
    }

    /**
     * @return the name of the newest found release that is no beta or early access build, or ""
     *         if there is none
     */
    public String getDefaultJvmName()
    {
        JreInstall best = null;
        for (JreInstall jvm : jvms)
        {
            String version = jvm.getVersion();
            if (!version.contains("beta") && !version.contains("ea") &&
                    (best == null || compareVersions(version, best.getVersion()) > 0))
            {
                best = jvm;
            }
        }
        return best != null ? best.getName() : "";
    }

    /**
     * Compares the numbers of two versions in order, so "17.0.2" is newer than "9.0.4".
     */
    private static int compareVersions(String version1, String version2)
    {
        String[] parts1 = version1.split("[^0-9]+");
        String[] parts2 = version2.split("[^0-9]+");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++)
        {
            long number1 = i < parts1.length && !parts1[i].isEmpty() ? Long.parseLong(parts1[i]) : 0;
            long number2 = i < parts2.length && !parts2[i].isEmpty() ? Long.parseLong(parts2[i]) : 0;
            if (number1 != number2)
            {
                return Long.compare(number1, number2);
            }
        }
        return 0;
    }

    private void searchCommonLocations()
    {
        checkHome(new File(System.getProperty("java.home")));
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty())
        {
            checkHome(new File(javaHome));
        }
        String userHome = System.getProperty("user.home");
        List<File> parents = new ArrayList<>();
        if (ApplicationUtil.isWindows())
        {
            for (String variable : new String[]{"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"})
            {
                String programFiles = System.getenv(variable);
                if (programFiles != null)
                {
                    for (String vendorDir : new String[]{"Java", "Eclipse Adoptium", "Eclipse Foundation", "AdoptOpenJDK", "Zulu", "Amazon Corretto", "Microsoft", "BellSoft"})
                    {
                        parents.add(new File(programFiles, vendorDir));
                    }
                }
            }
        }
        else if (ApplicationUtil.isMacOS())
        {
            parents.add(new File("/Library/Java/JavaVirtualMachines"));
            parents.add(new File("/System/Library/Java/JavaVirtualMachines"));
            parents.add(new File(userHome, "Library/Java/JavaVirtualMachines"));
        }
        else
        {
            parents.add(new File("/usr/lib/jvm"));
            parents.add(new File("/usr/java"));
            parents.add(new File("/usr/local"));
            parents.add(new File("/opt"));
        }
        parents.add(new File(userHome, ".sdkman/candidates/java"));
        parents.add(new File(userHome, ".jdks"));

        for (File parent : parents)
        {
            File[] children = parent.listFiles(File::isDirectory);
            if (children == null)
            {
                continue;
            }
            for (File child : children)
            {
                if (listener.isCanceled())
                {
                    return;
                }
                listener.setDirectory(child.getPath());
                // A macOS bundle keeps the Java home below Contents/Home.
                File bundleHome = new File(child, "Contents/Home");
                checkHome(bundleHome.isDirectory() ? bundleHome : child);
            }
        }
    }

    private static File[] getSearchRoots()
    {
        if (ApplicationUtil.isWindows())
        {
            return File.listRoots();
        }
        else if (ApplicationUtil.isMacOS())
        {
            return new File[]{new File("/Library/Java/JavaVirtualMachines"), new File("/System/Library/Java/JavaVirtualMachines")};
        }
        else
        {
            return new File[]{new File("/usr"), new File("/opt"), new File("/home")};
        }
    }

    /**
     * A directory that is a JVM home is not scanned further. Symbolic links are not followed, so
     * the scan cannot loop.
     */
    private void scanDirectory(File directory, int depth)
    {
        if (depth >= MAX_DEPTH || listener.isCanceled())
        {
            return;
        }
        listener.setDirectory(directory.getPath());
        if (checkHome(directory))
        {
            return;
        }
        File[] children = directory.listFiles(file -> file.isDirectory() && !Files.isSymbolicLink(file.toPath()));
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            scanDirectory(child, depth + 1);
        }
    }

    /**
     * @return true if the directory is a JVM home, found now or before
     */
    private boolean checkHome(File home)
    {
        if (!JvmChecker.isJvmHome(home))
        {
            return false;
        }
        String path;
        try
        {
            path = home.getCanonicalPath();
        }
        catch (IOException e)
        {
            path = home.getAbsolutePath();
        }
        if (homes.add(path))
        {
            JreInstall jvm = JvmChecker.createJvm(home);
            if (jvm != null)
            {
                NameUtils.makeUnique(jvm, jvms);
                jvms.add(jvm);
                listener.setJVMsFound(jvms.size());
            }
        }
        return true;
    }
}
