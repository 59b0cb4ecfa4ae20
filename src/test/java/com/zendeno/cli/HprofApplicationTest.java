package com.zendeno.cli;

import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.hprof.HprofReader;
import com.zendeno.platform.PlatformDetector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class HprofApplicationTest
{
    /** The JVM whose heap is dumped: it only sleeps. */
    public static class Sleeper
    {
        public static void main(String[] args) throws InterruptedException
        {
            Thread.sleep(120_000);
        }
    }

    /** The flags of the installation's options/base.options: the attach classes reach the JDK's attach and jvmstat internals. */
    static final List<String> BASE_OPTIONS = Arrays.asList(
            "--add-exports=jdk.attach/sun.tools.attach=ALL-UNNAMED",
            "--add-exports=jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED",
            "--add-exports=jdk.internal.jvmstat/sun.jvmstat.perfdata.monitor=ALL-UNNAMED",
            "--add-exports=jdk.internal.jvmstat/sun.jvmstat.perfdata.monitor.protocol.local=ALL-UNNAMED");

    /**
     * An installation without the native agent library: base/dist/bin/PLATFORM and options/base.options;
     * returns the base directory that -Dzendeno.baseDir names.
     */
    static File installation(Path dir) throws Exception
    {
        File base = dir.resolve("base").toFile();
        assertTrue(new File(base, "dist/bin/" + PlatformDetector.getDirName(false)).mkdirs());
        new File(base, "dist/bin/" + PlatformDetector.getDirName(true)).mkdirs();
        Files.createDirectories(dir.resolve("options"));
        Files.write(dir.resolve("options/base.options"), BASE_OPTIONS, StandardCharsets.UTF_8);
        return base;
    }

    static Process java(File baseDir, Class<?> main, String... args) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        command.addAll(BASE_OPTIONS);
        if (baseDir != null)
            command.add("-Dzendeno.baseDir=" + baseDir);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
    }

    static String finish(Process process) throws Exception
    {
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        return output;
    }

    @Test
    void dumpsTheHeapOfARunningJvm(@TempDir Path dir) throws Exception
    {
        File baseDir = installation(dir);
        File dump = dir.resolve("sleeper.hprof").toFile();
        Process sleeper = java(null, Sleeper.class);
        try {
            // the sleeper shows up among the attachable JVMs once its perf data file is written
            File perfData = new File(System.getProperty("java.io.tmpdir"), "hsperfdata_" + System.getProperty("user.name") + "/" + sleeper.pid());
            for (int i = 0; i < 300 && !perfData.isFile(); i++)
                Thread.sleep(100);
            Process jpdump = java(baseDir, HprofApplication.class, "--pid=" + sleeper.pid(), "--file=" + dump.getPath());
            String output = finish(jpdump);
            assertEquals(0, jpdump.exitValue(), output);
        } finally {
            sleeper.destroy();
        }
        assertTrue(dump.isFile() && dump.length() > 0, "no dump written");

        AgentCommunication offline = new AgentCommunication(event -> { }, true) {
            protected void initialize() {}
            protected boolean connect() { return false; }
            protected void closeStreams() {}
            protected boolean isAttachAllowed() { return false; }
        };
        HprofReader reader = new HprofReader(dump, offline, false, false);
        try {
            boolean sleeperClass = false;
            for (ClassData c : reader.getClasses().values())
                sleeperClass |= Sleeper.class.getName().equals(c.toString());
            assertTrue(sleeperClass, "the sleeper's main class is in its dump");
        } finally {
            reader.dispose();
        }
    }
}
