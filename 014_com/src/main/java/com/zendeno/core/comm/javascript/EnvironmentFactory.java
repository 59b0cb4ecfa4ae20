/*
 * Owns the process-wide Environment and the one ChromePluginServer, and registers a native
 * messaging host manifest so Chrome or Chromium can launch the helper executable. install does
 * this once. It locates the helper under the given home and writes a JSON manifest naming it and
 * the single allowed extension origin. On macOS and Linux the manifest goes into each browser's
 * host directory; on Windows its path is recorded in the registry. The server is then started.
 * Registration failures are printed and swallowed, so the WebSocket server starts regardless.
 */
package com.zendeno.core.comm.javascript;

import com.install4j.api.Util;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class EnvironmentFactory {
   public static final String BROWSER_DIR = "chrome";
   private static final String PORT_FILE_PATH = BROWSER_DIR + File.separator + "chrome_port.txt";
   private static final String HOST_ID = "com.zendeno.messagehost";
   private static final String EXTENSION_ID = "mnicmpklpjkhohdbcdkflhochdfnmmbm";
   private static final Environment callTree = new Environment();
   private static ChromePluginServer server;

   public static synchronized void install(File zendenoHome) throws IOException {
      // Guarded by the class monitor. Once the server exists, later calls do nothing, even with a
      // different home. If the server constructor throws, server stays null and a later call runs
      // both steps again.
      if(server == null){
         installForBrowsers(zendenoHome);
         server = new ChromePluginServer();
         server.start();
      }
   }

   private static void installForBrowsers(File zendenoHome) throws FileNotFoundException, UnsupportedEncodingException {
      // install native messaging host
      try{
         // Prefers the packaged helper, with .exe on Windows. Otherwise a script path relative to
         // the home's parent is tried, canonicalized when possible. If neither is a regular file,
         // no manifest is written.
         File hostFile = new File(zendenoHome, "bin/helper/jpchromehost" + (Util.isWindows() ? ".exe" : ""));
         if (!hostFile.isFile()) {
            hostFile = new File(zendenoHome, "../modules/browser/jpchromehost.cmd");
            try {
               hostFile = hostFile.getCanonicalFile();
            }
            catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
         if (hostFile.isFile()) {
            // On Windows, Chrome finds the manifest through the default value of a registry key
            // under HKCU, so the manifest goes under ~/.zendeno10/chrome. This is skipped if
            // Chrome's registry key is absent.
            if (Util.isWindows()) {
               if (WinRegistry.keyExists(RegistryRoot.HKEY_CURRENT_USER, "Software\\Google\\Chrome")) {
                  File hostDir = new File(System.getProperty("user.home"), ".zendeno10" + File.separator + "chrome");
                  hostDir.mkdirs();
                  File hostFileDescription = writeManifest(hostFile, hostDir);
                  WinRegistry.setValue(RegistryRoot.HKEY_CURRENT_USER, "Software\\Google\\Chrome\\NativeMessagingHosts\\" + HOST_ID, "", hostFileDescription.getAbsolutePath());
               }
            }
            else {
               if (Util.isMacOS()) {
                  installIntoBrowserDir(hostFile, "Library/Application Support/Google/Chrome");
                  installIntoBrowserDir(hostFile, "Library/Application Support/Chromium");
               }
               else {
                  installIntoBrowserDir(hostFile, ".config/google-chrome");
                  installIntoBrowserDir(hostFile, ".config/chromium");
               }
            }
         }
      }catch (Throwable e){
         e.printStackTrace();
      }
   }

   private static void installIntoBrowserDir(File hostFile, String browserPath) throws FileNotFoundException, UnsupportedEncodingException {
      File browserDir = new File(System.getProperty("user.home"), browserPath);
      // Only a browser whose profile directory already exists gets a manifest; its host
      // subdirectory is created when needed.
      if (browserDir.isDirectory()) {
         File nativeHostDir = new File(browserDir, "NativeMessagingHosts");
         nativeHostDir.mkdirs();
         writeManifest(hostFile, nativeHostDir);
      }
   }

   private static File writeManifest(File hostFile, File dir) throws FileNotFoundException, UnsupportedEncodingException {
      File hostFileDescription = new File(dir, HOST_ID + ".json");
      // Written as UTF-8 and overwritten on every install. The helper path is JSON-quoted because
      // it may contain backslashes or quotes, as Windows paths do.
      try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(hostFileDescription), "UTF-8"), 50000))) {
         out.println("{");
         out.println("    \"name\": \"" + HOST_ID + "\",");
         out.println("    \"description\": \"ZendeNo Native Message Host\",");
         out.println("    \"path\": " + jsonQuote(hostFile.getAbsolutePath()) + ",");
         out.println("    \"type\": \"stdio\",");
         out.println("    \"allowed_origins\": [");
         out.println("        \"chrome-extension://" + EXTENSION_ID + "/\"");
         out.println("    ]");
         out.println("}");
      }
      return hostFileDescription;
   }

   public static String jsonQuote(String str) {
      // Null and empty input both give an empty JSON string.
      if (str == null || (str.length() == 0)) {
         return "\"\"";
      }
      int len = str.length();
      StringBuilder sb = new StringBuilder(len + 4);
      sb.append('"');
      for (int i = 0; i < len; ++i) {
         char c = str.charAt(i);
         switch (c) {
            case '\b':
               sb.append("\\b");
               break;
            case '\f':
               sb.append("\\f");
               break;
            case '\n':
               sb.append("\\n");
               break;
            case '\r':
               sb.append("\\r");
               break;
            case '\t':
               sb.append("\\t");
               break;
            case '"':
            case '\\':
               sb.append('\\');
               sb.append(c);
               break;
            default:
               if (c < ' ') {
                  String ss = "000" + Integer.toHexString(c);
                  sb.append("\\u").append(ss.substring(ss.length() - 4));
               }
               else {
                  sb.append(c);
               }
         }
      }
      sb.append('"');
      return sb.toString();
   }


   public static Environment getCallTree() {
      return callTree;
   }

   /**
    * Resolves to ~/.zendeno10/chrome/chrome_port.txt, where ChromePluginServer writes its port.
    */
   public static File portFile() {
      return new File(System.getProperty("user.home"), ".zendeno10" + File.separator + PORT_FILE_PATH);
   }
}
