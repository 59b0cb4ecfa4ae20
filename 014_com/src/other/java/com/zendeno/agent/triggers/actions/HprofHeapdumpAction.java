/*
 * Saves an HPROF heap dump through the heap dumper, either to a named snapshot file or, for a
 * temporary dump, to a gzip-compressed temporary file. Failures and an unavailable dumper are
 * reported on stderr and give null instead of a path.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.HeapDumper;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.logging.StderrLogSink;
import com.zendeno.agent.util.logging.LogSink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class HprofHeapdumpAction extends TriggerAction {
    private String fileName;
    private boolean fullGc;
    private boolean number;

    public HprofHeapdumpAction(XMLElement action)
    {
        fileName = action.getStringAttribute("file");
        fullGc = action.getBooleanAttribute("fullGc", false);
        number = action.getBooleanAttribute("number", false);
    }

    public void execute() {
        triggerHprofDump(StderrLogSink.INSTANCE, fileName, fullGc, number, false);
    }

    /**
     * Returns the path of the finished file, or null if no dump was written. For a temporary dump,
     * the raw dump uses the .dat suffix and is then compressed into a new jhd*.hpz file in the
     * agent's temp directory.
     */
    public static String triggerHprofDump(LogSink logSink, String fileNameTemplate, boolean fullGc, boolean number, boolean tempDump) {
        if (!HeapDumper.getInstance().isAvailable()) {
            printVmTypeWarning();
        } else {
            try {
                final String dumpFile = Util.getSnapshotFilename(fileNameTemplate, getTempSuffix(tempDump), number);
                // Without tempDump the result is the dump file itself.
                final String resultFile = tempDump ? File.createTempFile("jhd", ".hpz", AgentEnvironment.getTempDir()).getAbsolutePath() : dumpFile;

                dump(logSink, dumpFile, fullGc);

                if (tempDump) {
                    // copy the dump into a compressed output file
                    final OutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(resultFile)));
                    final InputStream in = new BufferedInputStream(new FileInputStream(dumpFile));
                    // Copies the raw dump into the gzip stream; after both streams are closed, the
                    // raw file is deleted, leaving only the compressed copy.
                    Util.pumpStream(in, out);
                    in.close();
                    out.close();
                    // delete the uncompressed dump
                    new File(dumpFile).delete();
                }

                return resultFile;
            } catch (Throwable e) { // catch OOM, too
                // Prints the direct cause instead of the wrapper when one exists.
                Throwable toPrint = e;
                if (toPrint.getCause() != null)
                    toPrint = toPrint.getCause();
                System.err.println("ZendeNo> Error saving heap snapshot:");
                toPrint.printStackTrace();
            }
        }

        return null;
    }

    private static void printVmTypeWarning() {
        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6+ Hotspot VMs.");
        System.err.println("ZendeNo> ************************************************");
    }

    public static void dump(final String fileName, final boolean fullGc) throws Exception {
        dump(StderrLogSink.INSTANCE, fileName, fullGc);
    }

    public static void dump(final LogSink logSink, final String fileName, final boolean fullGc) throws Exception {
        // Deletes any existing file at the path first, then logs before and after the dump.
        new File(fileName).delete();
        logSink.print("Saving heap snapshot '"+fileName+"' ... ");
        HeapDumper.getInstance().dump(fileName, fullGc);
        logSink.print("Done.");
    }

    /**
     * The compressed case uses .dat for the intermediate raw dump; otherwise the dump is a plain
     * .hprof file.
     */
    public static String getTempSuffix(boolean compress) {
        return compress ? ".dat" : ".hprof";
    }

}
