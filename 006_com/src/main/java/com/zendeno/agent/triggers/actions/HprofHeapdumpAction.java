/*
 * Reads a heap-dump trigger's settings from an XML element and, when the trigger fires, writes an
 * HPROF heap snapshot through the platform HotSpot diagnostic MBean. `triggerHprofDump` builds the
 * target path, calls `dump`, and, if compression is requested, gzips the raw dump into a separate
 * temp `.hpz` file and deletes the raw file. It returns the path of the file left on disk, or null
 * after printing an error or warning to standard error.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.zip.GZIPOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class HprofHeapdumpAction extends TriggerAction {
    private String fileName;
    private boolean fullGc;
    /**
     * Passed to `triggerHprofDump` as `includeCounter`, which `Util.getSnapshotFilename` receives
     * when it builds the dump path.
     */
    private boolean number;

    public HprofHeapdumpAction(XMLElement xmlElement) {
        fileName = xmlElement.getStringAttribute("file");
        fullGc = xmlElement.getBooleanAttribute("fullGc", false);
        number = xmlElement.getBooleanAttribute("number", false);
    }

    @Override
    public void execute() {
        // Trigger-driven dumps are never compressed, and the returned path is discarded.
        triggerHprofDump("ZendeNo> ", fileName, fullGc, number, false);
    }

    public static String triggerHprofDump(String logPrefix, String fileName, boolean withFullGc, boolean includeCounter, boolean compress) {
        try {
            // Only when this check fails does control reach the warning block at the end of the
            // method.
            if (System.getProperty("java.version").compareTo("1.5") >= 0) {
                // When compressing, the raw dump takes the `.dat` suffix, and the final gzip
                // output goes to a separate temp file created below.
                String dumpFileName = Util.getSnapshotFilename(fileName, getTempSuffix(compress), includeCounter);
                String resultFileName;
                if (compress)
                    resultFileName = File.createTempFile("jhd", ".hpz").getAbsolutePath();
                else
                    resultFileName = dumpFileName;

                dump(logPrefix, dumpFileName, withFullGc);

                if (compress) {
                    // Copies the raw dump through gzip into the `.hpz` temp file, so the raw file
                    // must be complete before this point.
                    OutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(resultFileName));
                    InputStream is = new FileInputStream(dumpFileName);
                    Util.pumpStream(is, gzipOutputStream);

                    is.close();
                    gzipOutputStream.close();

                    // Removes the uncompressed dump so that only the `.hpz` file returned below
                    // remains.
                    new File(dumpFileName).delete();
                }

                return resultFileName;
            }
        } catch (Throwable t) {
            // Failures on 1.6+ VMs whose vendor starts with Sun or Oracle get a stack trace and
            // return null; on any other VM the failure falls through to the generic warning.
            if (System.getProperty("java.version").compareTo("1.6") >= 0 && (System.getProperty("java.vm.vendor").startsWith("Sun") || System.getProperty("java.vm.vendor").startsWith("Oracle"))) {
                System.err.println("ZendeNo> Error saving heap snapshot:");
                t.printStackTrace();
                return null;
            }
        }

        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6 VMs from Sun.");
        System.err.println("ZendeNo> ************************************************");
        return null;
    }

    public static void dump(String logPrefix, String fileName, boolean withFullGc) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName       name = new ObjectName("com.sun.management:type=HotSpotDiagnostic");

        // Remove a previous file at that path before dumping
        new File(fileName).delete();
        System.err.println(logPrefix + "Saving heap snapshot '" + fileName + "' ... ");
        // Calls the HotSpot `dumpHeap(String, boolean)` operation by name, so the signature array
        // must match those parameter types. The operation refuses an existing output file, which
        // is why the delete above is needed. `withFullGc` is passed as HotSpot's live flag, which
        // limits the dump to reachable objects.
        server.invoke(name, "dumpHeap", new Object[]{fileName, Boolean.valueOf(withFullGc)}, new String [] {"java.lang.String", "boolean"});
        System.err.println(logPrefix + "Done.");
    }

    /**
     * Returns the suffix for the raw dump file: `.dat` when it will be compressed afterwards,
     * `.hprof` otherwise.
     */
    public static String getTempSuffix(boolean compress) {
        if (compress)
            return ".dat";
        else
            return ".hprof";
    }

}
