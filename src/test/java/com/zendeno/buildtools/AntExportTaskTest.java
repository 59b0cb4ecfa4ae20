package com.zendeno.buildtools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import jdk.jfr.Recording;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the Ant export task through Ant's Project on a JFR recording. The task classes are loaded from a copy
 * under lib/classes of a temporary tree, so the task looks for its program in dist/bin of that tree, as it does
 * in a development tree; bin/jpexport there writes the arguments it is started with to a file and starts the export
 * program's launcher with the test's class path. That program reads no JFR recording (.jps and heap dumps only), so
 * the task fails with the program's exit code and its message.
 */
class AntExportTaskTest
{
    @Test
    void exportTaskStartsTheExportProgramWithTheSnapshotAndTheViews(@TempDir Path dir) throws Exception
    {
        Path recording = dir.resolve("recording.jfr");
        try (Recording r = new Recording()) {
            r.start();
            Thread.sleep(100);
            r.stop();
            r.dump(recording);
        }
        Path classes = copyTaskClasses(dir.resolve("lib/classes"));
        Path bin = Files.createDirectories(dir.resolve("dist/bin"));
        Path argsFile = bin.resolve("args.txt");
        Files.writeString(bin.resolve("jpexport"), "printf '%s\\n' \"$@\" > '" + argsFile + "'\n"
                + "exec '" + ProcessHandle.current().info().command().orElse("java") + "' -Djava.awt.headless=true -Duser.home='"
                + dir.resolve("home") + "' -cp '" + System.getProperty("java.class.path") + "' "
                + "install4j.com.zendeno.frontend.FrontendExportApplication \"$@\"\n");
        Files.writeString(dir.resolve("build.xml"),
                "<project default='export'>\n"
                + " <target name='export'>\n"
                + "  <export snapshotFile='recording.jfr' ignoreErrors='true' sessionId='5'>\n"
                + "   <view name='CallTree' file='out/calltree.html'/>\n"
                + "   <view name=' HotSpots ' file='out/hotspots.csv'><option name='threadStatus' value='all'/></view>\n"
                + "  </export>\n"
                + " </target>\n"
                + " <target name='no-snapshot'><export><view name='CallTree' file='out/calltree.html'/></export></target>\n"
                + "</project>\n");

        try (URLClassLoader loader = new TaskClassLoader(classes.toUri().toURL())) {
            Project project = new Project();
            project.init();
            project.setBasedir(dir.toString());
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            DefaultLogger logger = new DefaultLogger();
            logger.setOutputPrintStream(new PrintStream(log, true));
            logger.setErrorPrintStream(new PrintStream(log, true));
            logger.setMessageOutputLevel(Project.MSG_INFO);
            project.addBuildListener(logger);
            project.addTaskDefinition("export", loader.loadClass("com.zendeno.ant.ExportTask"));
            ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
            BuildException failed = assertThrows(BuildException.class, () -> project.executeTarget("export"));

            assertEquals("/bin/sh failed with return code 1", failed.getMessage());
            assertTrue(log.toString().contains("Error: " + recording + " is not a valid snapshot file."), log.toString());
            assertEquals(List.of(recording.toString(), "-ignoreErrors=true", "-session=5",
                    "CallTree", dir.resolve("out/calltree.html").toString(),
                    "HotSpots", "-threadStatus=all", dir.resolve("out/hotspots.csv").toString()),
                    Files.readAllLines(argsFile));

            BuildException missing = assertThrows(BuildException.class, () -> project.executeTarget("no-snapshot"));
            assertEquals("property \"snapshotFile\" must be set for task export", missing.getMessage());
        }
    }

    private static Path copyTaskClasses(Path target) throws Exception
    {
        Path classes = Path.of(Class.forName("com.zendeno.ant.ExportTask").getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String dir : new String[] {"com/zendeno/ant", "com/zendeno/agent"}) {
            try (Stream<Path> files = Files.list(classes.resolve(dir))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    if (dir.endsWith("ant") || name.startsWith("VmExitState")) {
                        Path copy = target.resolve(dir).resolve(name);
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy);
                    }
                }
            }
        }
        return target;
    }

    /** Loads the Ant tasks and VmExitState (and their class files as resources) from the copy, everything else from the test's class path. */
    private static class TaskClassLoader extends URLClassLoader
    {
        TaskClassLoader(URL classes)
        {
            super(new URL[] {classes}, AntExportTaskTest.class.getClassLoader());
        }

        @Override
        public URL getResource(String name)
        {
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            if (!name.startsWith("com.zendeno.ant.") && !name.startsWith("com.zendeno.agent.VmExitState"))
                return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        }
    }
}
