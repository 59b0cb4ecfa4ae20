/*
 * Platform queries built on install4j's Util and Windows file-system calls: OS name, CPU
 * architecture, Java install location, drive type, terminal launch commands, mailto links and
 * per-user config, cache and data directories. Windows native calls are guarded by
 * hasWindowsDirectoryCached, which probes the native helper once and keeps the outcome in two
 * static flags. The directory getters share resolveUserDataDir, which picks a Windows, macOS or
 * XDG location and otherwise falls back to a folder under user.home.
 */
package com.welneria.framework.listener;

import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.welneria.framework.io.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ProductInfo {
   public static final String arch = System.getProperty("os.arch");
   private static boolean windowsCheckDone = false;
   private static boolean hasWindowsDirectory = false;

   public static String osName() {
      return Util.isWindows() ? "windows" : (Util.isLinux() ? "linux" : (Util.isMacOS() ? "macos" : (Util.isSolaris() ? "solaris" : (Util.isHpux() ? "hpux" : (Util.isAix() ? "aix" : "unknown")))));
   }

   public static File getJavaInstallDir() {
      // Returns null on systems other than Windows and macOS.
      return Util.isWindows() ? new File(WinFileSystem.getProgramFilesDirectory(), "Java") : (Util.isMacOS() ? new File("/Library/Java/JavaVirtualMachines") : null);
   }

   public static boolean isFixedDrive(File file) {
      // Non-Windows systems, and Windows without the native helper, report true. Paths shorter
      // than three characters or starting with a backslash, such as UNC paths, report false;
      // otherwise the first three characters, like "C:\", name the drive root.
      if (Util.isWindows() && hasWindowsDirectoryCached()) {
         String sPath = file.getAbsolutePath();
         if (sPath.length() >= 3 && !sPath.startsWith("\\")) {
            String sRoot = sPath.substring(0, 3);
            // drive type 3 is a fixed (local) drive
            return FolderInfo.getDriveType(sRoot) == 3;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   public static void composeMailto(String mailto, String subject, String body) {
      // Subject and body are appended as given, and the whole string goes through
      // TextUtils.encodeSpaces before becoming a URL; a MalformedURLException is printed, not
      // thrown.
      String loc = "mailto:" + mailto;
      if (subject != null) {
         loc = loc + "?subject=" + subject;
      }

      if (body != null) {
         loc = loc + (subject == null ? "?" : "&") + "body=" + body;
      }

      try {
         Util.showUrl(new URL(TextUtils.encodeSpaces(loc)));
      } catch (MalformedURLException e) {
         e.printStackTrace();
      }

   }

   public static String[] terminalCommand(String cmd) {
      return terminalCommand(new String[]{cmd});
   }

   /**
    * Prefixes the command with a launcher that opens a new terminal which stays open afterwards;
    * on non-Windows systems terminalCommand("ls") gives xterm, -hold, -e, ls.
    */
   public static String[] terminalCommand(String[] cmd) {
      String[] startCmd;
      if (Util.isWindows()) {
         String[] windowsCmd = new String[]{"cmd", "/C", "start", "/WAIT", "cmd", "/K"};
         startCmd = windowsCmd;
      } else {
         startCmd = new String[]{"xterm", "-hold", "-e"};
      }

      String[] cmdWithStart = new String[startCmd.length + cmd.length];
      System.arraycopy(startCmd, 0, cmdWithStart, 0, startCmd.length);
      System.arraycopy(cmd, 0, cmdWithStart, startCmd.length, cmd.length);
      return cmdWithStart;
   }

   public static boolean isX86Arch() {
      // Matches names such as "x86" and "i386" but not "x86_64".
      return arch.contains("86") && !arch.contains("64");
   }

   public static boolean isX64Arch() {
      return arch.equals("amd64") || arch.equals("x86_64");
   }

   public static synchronized boolean hasWindowsDirectoryCached() {
      if (!windowsCheckDone) {
         // The flag is set before probing, so a failed probe is never retried.
         windowsCheckDone = true;

         // the native call fails when the Windows helper library is unavailable
         try {
            FolderInfo.getWindowsDirectory();
            hasWindowsDirectory = true;
         } catch (Throwable ignored) {
         }
      }

      return hasWindowsDirectory;
   }

   private static File resolveUserDataDir(String macSubdir, String xdgVar, String fallbackSubdir) {
      // Without the native helper Windows uses AppData\Local under user.home. If the special
      // folder lookup returns null on Windows, or the XDG variable is unset elsewhere, control
      // reaches the final fallback under user.home. On macOS and Windows config and data resolve
      // to the same directory.
      if (Util.isWindows()) {
         if (!hasWindowsDirectoryCached()) {
            return new File(System.getProperty("user.home"), "AppData\\Local");
         }

         File localAppData = WinFileSystem.getSpecialFolder(SpecialFolder.LOCAL_APPDATA, false);
         if (localAppData != null) {
            return FileUtils.normalize(localAppData);
         }
      } else if (Util.isMacOS()) {
         return FileUtils.normalize(new File(System.getProperty("user.home"), "Library/" + macSubdir));
      } else {
         String xdg = System.getenv(xdgVar);
         if (xdg != null) {
            return FileUtils.normalize(new File(xdg));
         }
      }

      return FileUtils.normalize(new File(System.getProperty("user.home"), fallbackSubdir));
   }

   public static File getConfigDir() {
      return resolveUserDataDir("Application Support", "XDG_CONFIG_HOME", ".config");
   }

   public static File getCacheDir() {
      return resolveUserDataDir("Caches", "XDG_CACHE_HOME", ".cache");
   }

   public static File getDataDir() {
      return resolveUserDataDir("Application Support", "XDG_DATA_HOME", ".local/share");
   }

   // names starting with a dot are placed directly in the user's home directory
   private static File resolveDir(File baseDir, String subdir) {
      // getConfigSubdir(".app") therefore gives .app under user.home, whatever the config
      // directory is.
      if (subdir.startsWith(".")) {
         return FileUtils.normalize(new File(System.getProperty("user.home"), subdir));
      } else {
         return FileUtils.normalize(new File(baseDir, subdir));
      }
   }

   public static File getConfigSubdir(String subdir) {
      return resolveDir(getConfigDir(), subdir);
   }

   public static File getDataSubdir(String subdir) {
      return resolveDir(getDataDir(), subdir);
   }
}
