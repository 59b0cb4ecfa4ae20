/*
 * Finds Java installations on disk and collects the ones that pass a check into a list. runSearch
 * picks a strategy from the SearchType. COMMON_LOCATIONS asks the install4j locators for
 * registered Java homes, or walks the drives instead on AIX. LOCAL_HARD_DRIVES walks
 * platform-specific roots, looking for directories named bin. Each candidate bin directory goes
 * through checkJvmDir, which appends accepted installations to the shared jvms list and reports
 * progress to the SearchListener; the search also polls that listener for cancellation. After a
 * search, selectBest, findJvm and getDefaultJvmHome choose from the collected list.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.util.StringUtils;
import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.install4j.runtime.installer.platform.win32.WinJVMLocator;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.jvmsettings.JvmChecker;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class JvmSearcher {

  private static final String BIN_DIR = "bin";
  /**
   * Exact absolute paths that are not checked as a Java bin directory even though they are named
   * bin; they fall through to the normal recursive scan instead.
   */
  private static final String USR_BIN_DIR = "/usr/bin";
  private static final String USR_LOCAL_BIN_DIR = "/usr/local/bin";

  /**
   * scanDirectory lists a directory only when entered with depth below this value. So a root and
   * directories up to four levels beneath it are listed, and a bin directory seen in the deepest
   * listing, five levels down, is still checked.
   */
  private static final int MAX_DEPTH = 5;

  /**
   * Roots for a full-disk walk: every filesystem root on Windows, filtered by addIfSearchable; the
   * two JavaVirtualMachines folders on macOS; and /usr, /opt and /home elsewhere. On non-Windows
   * platforms a root that does not exist is dropped, so the array can be empty.
   */
  public static File[] getSearchRoots() {
    List<File> sources = new ArrayList<File>();
    if (Util.isWindows()) {
      File[] files = File.listRoots();
      for (File f : files) {
        addIfSearchable(sources, f);
      }
    } else if (Util.isMacOS()) {
      addIfSearchable(sources, new File("/Library/Java/JavaVirtualMachines"));
      addIfSearchable(sources, new File("/System/Library/Java/JavaVirtualMachines"));
    } else {
      addIfSearchable(sources, new File("/usr"));
      addIfSearchable(sources, new File("/opt"));
      addIfSearchable(sources, new File("/home"));
    }
    return sources.toArray(new File[sources.size()]);
  }

  private static void addIfSearchable(List<File> sources, File f) {
    if (Util.isWindows()) {
      if (Boolean.getBoolean("ejt.noNativeLibs")) {
        // without native libraries the drive type cannot be queried
        sources.add(f);
      } else {
        int driveType = FolderInfo.getDriveType(f.getPath());
        // only fixed drives are searched
        if (driveType == 3) {
          sources.add(f);
        }
      }
    } else {
      if (f.exists()) {
        sources.add(f);
      }
    }
  }

  /**
   * Callback the search reports to. setJVMsFound and most setDirectory calls are posted to the
   * Swing event thread, but isCanceled is polled directly from the searching thread, and
   * scanDirectory also calls setDirectory on that thread.
   */
  public interface SearchListener {

    public void setJVMsFound(final int count);

    public void setDirectory(final String s);

    public boolean isCanceled();
  }

  private SearchListener listener;

  private SearchType searchType;
  private DirectoryFilter directoryFilter;
  private List<JreInstall> jvms;
  /**
   * Passed unchanged to JvmChecker.check for every candidate.
   */
  private boolean deepCheck;

  /**
   * Current recursion level of scanDirectory; it is reset to zero per search root and restored by
   * scanDirectory's finally block.
   */
  private int depth;

  public JvmSearcher(SearchListener listener, SearchType searchType, boolean deepCheck) {
    this.listener = listener;
    this.searchType = searchType;
    this.deepCheck = deepCheck;
    directoryFilter = new DirectoryFilter();
    jvms = new ArrayList<>();
  }

  /**
   * Blocks until the chosen search finishes or the listener reports cancellation. Any Throwable is
   * printed and swallowed, so installations found before a failure stay in jvms. SearchType.NONE
   * matches no case and leaves the list empty.
   */
  public void runSearch() {
    try {
      switch (searchType) {
        case COMMON_LOCATIONS:
          if (PlatformUtils.current.isAix()) {
            searchLocalDrives();
          } else {
            searchJavaHomeLocations();
          }
          break;
        case LOCAL_HARD_DRIVES:
          searchLocalDrives();
          break;
      }
    } catch (Throwable err) {
      err.printStackTrace();
    }
  }

  /**
   * Checks the bin directory of each home that the platform locator reports; on Windows the
   * WinJVMLocator collection is converted to an array first. Unlike the drive walk, an accepted
   * match does not end the loop.
   */
  private void searchJavaHomeLocations() {
    JVMSelector.JVMLocation[] locations;
    if (Util.isWindows()) {
      Collection<JVMSelector.JVMLocation> locationList = WinJVMLocator.getJVMLocations(true);
      locations = locationList.toArray(new JVMSelector.JVMLocation[locationList.size()]);
    } else {
      locations = JVMSelector.getJVMLocations();
    }

    for (JVMSelector.JVMLocation jvmLocation : locations) {
      if (listener.isCanceled()) {
        return;
      }
      final File binDir = new File(jvmLocation.getJavaHome(), BIN_DIR);
      SwingUtilities.invokeLater(() -> listener.setDirectory(binDir.toString()));
      checkJvmDir(binDir);
    }
  }

  private void searchLocalDrives() {
    File[] searchRoots = getSearchRoots();
    for (int i = 0; i < searchRoots.length; i++) {
      // depth is shared by the whole instance, so it starts from zero for every root.
      depth = 0;
      scanDirectory(searchRoots[i]);
      // Cancellation is tested here only after a root's walk returns; scanDirectory itself stops
      // early as soon as isCanceled is true.
      if (listener.isCanceled()) return;
    }
  }

  /**
   * Returns the same list instance the search appends to.
   */
  public List<JreInstall> getJvms() {
    return jvms;
  }

  /**
   * Calls selectBest with only appBitMode set, so among equal versions a JDK beats a JRE, and then
   * the home with fewer path separators wins. Returns that installation's id, or an empty string
   * when nothing was found.
   */
  public String getDefaultJvmHome() {
    JreInstall jvm = selectBest(false, false, true);
    String jvmHome = "";
    if (jvm != null) {
      jvmHome = jvm.getId();
    }
    return jvmHome;
  }

  /**
   * Tries three candidates in turn: the best one with jvmMode32Bit set (default 64-bit or 64-bit
   * supported), then the best with jvmMode64Bit set (server supported), then the overall best. The
   * first candidate inside the version range is returned, otherwise null. Only the single best of
   * each pass is tested, so a lower version that is in range is never considered.
   */
  public JreInstall findJvm(String minVersion, String maxVersion) {
    JreInstall best = selectBest(true, false, false);
    if (isInRange(minVersion, maxVersion, best)) {
      return best;
    }
    best = selectBest(false, true, false);
    if (isInRange(minVersion, maxVersion, best)) {
      return best;
    }
    best = selectBest(false, false, false);
    if (isInRange(minVersion, maxVersion, best)) {
      return best;
    }
    return null;
  }

  /**
   * Compares versions as plain strings. The maximum is checked against a prefix of the version of
   * the same length, so maxVersion "1.8" accepts "1.8.0_201", whose prefix "1.8" compares equal. A
   * null maxVersion means no upper bound; minVersion is required.
   */
  private boolean isInRange(String minVersion, String maxVersion, JreInstall best) {
    return best != null && best.getVersion().compareTo(minVersion) >= 0 &&
        (maxVersion == null || best.getVersion().substring(0, maxVersion.length()).compareTo(maxVersion) <= 0);
  }

  /**
   * Makes one pass over jvms and keeps a running best. A candidate replaces it when its version
   * string sorts higher and contains neither "beta" nor "ea". With appBitMode it also replaces it
   * when the versions are equal and the candidate is a JDK replacing a JRE, or is of the same kind
   * with fewer separators in its home. Either way it must also pass both mode filters. For
   * example, "1.8.0_201" beats "1.8.0_144" because '2' sorts after '1' at the first differing
   * character.
   */
  public JreInstall selectBest(boolean jvmMode32Bit, boolean jvmMode64Bit, boolean appBitMode) {
    // A single space sorts below any digit, so the first qualifying version starting with a digit
    // is always taken.
    String bestVersion = " ";
    int bestVersionKey = 0;
    JreInstall bestJvm = null;
    for (JreInstall jvm : jvms) {
      String version = jvm.getVersion();
      int versionKey = versionKey(jvm);
      if (((version.compareTo(bestVersion) > 0 && !version.contains("beta") && !version.contains("ea")) ||
          (appBitMode && bestJvm != null && version.equals(bestVersion) &&
              ((bestJvm.isJre() && !jvm.isJre()) || (bestJvm.isJre() == jvm.isJre() && versionKey < bestVersionKey)))) &&
          (!jvmMode32Bit || jvm.isDefault64Bit() || jvm.is64BitSupported()) && (!jvmMode64Bit || jvm.isServerSupported())) {
        bestVersion = version;
        bestJvm = jvm;
        bestVersionKey = versionKey;
      }
    }
    return bestJvm;
  }

  /**
   * Counts path separators in the Java home as a depth measure; for example, /usr/lib/jvm/java-11
   * gives 4.
   */
  private int versionKey(JreInstall jvm) {
    return StringUtils.countChar(File.separatorChar, jvm.getJavaHome());
  }

  /**
   * Depth-first walk whose listings contain only directories. A child named bin, other than the
   * two excluded paths, is checked as a Java bin directory. If it is accepted, the scan of this
   * directory ends, including its remaining subdirectories. Other children are recursed into only
   * after the whole listing has been examined, so a bin child is handled first whatever the
   * listing order. A directory that cannot be listed (SecurityException or a null result) is
   * skipped.
   */
  private void scanDirectory(File sub) {
    if (depth >= MAX_DEPTH) {
      return;
    }
    // Incremented before the try so that the finally block balances it on every early return.
    depth++;
    try {
      listener.setDirectory(sub.toString());

      File[] files;
      try {
        files = sub.listFiles(directoryFilter);
      } catch (SecurityException ex) {
        return;
      }
      if (files == null) return;

      List<File> subdirs = new ArrayList<File>();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (listener.isCanceled()) {
          return;
        }
        if (file.getName().equals(BIN_DIR) && !file.getAbsolutePath().equals(USR_BIN_DIR) && !file.getAbsolutePath().equals(USR_LOCAL_BIN_DIR)) {
          // Posts the parent directory, not the bin directory itself.
          SwingUtilities.invokeLater(() -> listener.setDirectory(sub.toString()));
          boolean foundEnough = checkJvmDir(file);
          if (foundEnough) return;
        } else {
          subdirs.add(file);
        }
      }
      for (File f : subdirs) {
        if (listener.isCanceled()) {
          return;
        }
        scanDirectory(f);
      }
    } finally {
      depth--;
    }
  }

  /**
   * The parent of binDir is taken as the Java home. The launcher named by getJavawName must be a
   * regular file before JvmChecker.check runs. Only an accepted installation is added and the new
   * count posted, and only then is true returned.
   */
  private boolean checkJvmDir(File binDir) {
    File jvmDir = binDir.getParentFile();
    if (isFileSafe(new File(binDir, PlatformUtils.getJavawName()))) {
      JreInstall jvm = new JreInstall();
      jvm.setJavaHome(jvmDir.getAbsolutePath());
      if (JvmChecker.check(jvm, null, deepCheck)) {
        jvms.add(jvm);
        SwingUtilities.invokeLater(() -> listener.setJVMsFound(jvms.size()));
        return true;
      }
    }
    return false;
  }

  /**
   * Treats a SecurityException as the file being absent.
   */
  private boolean isFileSafe(File file) {
    try {
      return file.isFile();
    } catch (SecurityException ex) {
      return false;
    }
  }

  /**
   * Lets listFiles return only directories; an entry that cannot be inspected is left out instead
   * of aborting the listing.
   */
  private class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
      try {
        return file.isDirectory();
      } catch (SecurityException ex) {
        return false;
      }
    }

  }

}
