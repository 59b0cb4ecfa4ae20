package com.zendeno.frontend;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.snapshot2.SnapshotLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * jpanalyze (launcher 064) on heap dumps this JVM writes: the analysis stored beside each dump is read
 * back the way the profiler opens an analysed snapshot.
 */
class AnalyzeHeapDumpTest
{
    /** The objects the dumps hold: their count in the stored analysis is checked. */
    static class Marker
    {
        final byte[] payload = new byte[64];
    }

    static final List<Marker> MARKERS = new ArrayList<>();

    @TempDir
    Path dir;

    @Test
    void analysesTwoDumpsAndStoresTheirClassCounts() throws Exception
    {
        MARKERS.clear();
        File one = dump("one.hprof", 250);
        File two = dump("two.hprof", 50);

        String output = jpanalyze(one.getName(), two.getName());
        assertTrue(output.contains("Analyzing one.hprof") && output.contains("Analyzing two.hprof"), output);
        assertEquals(2, output.split("Done\\.", -1).length - 1, output);

        assertEquals(250, storedInstanceCount(one));
        assertEquals(300, storedInstanceCount(two));
    }

    @Test
    void aCorruptDumpFailsAndTheNextOneIsStillAnalysed() throws Exception
    {
        File good = dump("good.hprof", 10);
        byte[] bytes = Files.readAllBytes(good.toPath());
        // cut inside the names the dump starts with
        Files.write(dir.resolve("cut.hprof"), Arrays.copyOf(bytes, 100_000));

        String output = jpanalyze("cut.hprof", "good.hprof");
        assertTrue(output.contains("could not be loaded."), output);
        assertTrue(output.trim().endsWith("Done."), output);
        assertEquals(MARKERS.size(), storedInstanceCount(good));
    }

    private File dump(String name, int newMarkers) throws Exception
    {
        for (int i = 0; i < newMarkers; i++) {
            MARKERS.add(new Marker());
        }
        File file = dir.resolve(name).toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
        return file;
    }

    /** Runs the launcher as the jpanalyze command does, in the dumps' directory. */
    private String jpanalyze(String... files) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + dir.resolve("home"),
                "-cp", System.getProperty("java.class.path"), "install4j.com.zendeno.frontend.AnalyzeHeapDumpApplication"));
        command.addAll(List.of(files));
        File log = dir.resolve("jpanalyze.log").toFile();
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String output = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        assertTrue(ended, "hangs: " + output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /** Opens the dump again: its stored analysis is read, not recomputed, and gives the per-class counts. */
    private long storedInstanceCount(File dump) throws Exception
    {
        File analysis = new File(dump.getPath() + ".analysis");
        long written = new File(analysis, "main.dat").lastModified();
        SnapshotLoader loader = SnapshotLoader.open(dump, 0x64, CommConfig.DIRECTORY, null);
        try {
            assertTrue(loader.isHeapDumpAvailable());
            assertEquals(written, new File(analysis, "main.dat").lastModified(), "analysis was computed again");
            for (Object value : loader.getHeapData().getIndex().values()) {
                HeapClassData classData = (HeapClassData) value;
                if (Marker.class.getName().equals(classData.getClassName())) {
                    return classData.getLayout().getInstanceCount();
                }
            }
            return -1;
        } finally {
            loader.close();
        }
    }
}
