package com.zendeno.frontend.elevated;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

class ElevatedHelperLauncherTest
{
    /** Launcher 062 started with "pkexec", as HelperConnection starts it: the helper streams a file back over its framed protocol. */
    @Test
    void launcherServesAFileStreamRequest(@TempDir Path install) throws Exception
    {
        // The helper only runs commands loaded from ../zendeno.jar of its working directory.
        Path classes = Path.of(RemoteCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = install.resolve("zendeno.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            Path dir = classes.resolve("com/zendeno/frontend/elevated");
            try (var files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
        }
        Files.createDirectories(install.resolve("bin"));
        Files.createDirectories(install.resolve("dist/bin/linux-x86"));
        Files.createDirectories(install.resolve("dist/bin/linux-x64"));
        Path data = Files.writeString(install.resolve("data.txt"), "hello from the helper\n");

        String java = ProcessHandle.current().info().command().orElse("java");
        Process helper = new ProcessBuilder(java, "-Dzendeno.baseDir=" + install,
                "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
                "install4j.com.zendeno.core.util.Starter", "pkexec").directory(install.resolve("bin").toFile()).start();
        try {
            DataInputStream in = new DataInputStream(helper.getInputStream());
            DataOutputStream out = new DataOutputStream(helper.getOutputStream());
            byte[] token = new byte[HelperServer.START_TOKEN.length];
            in.readFully(token);
            assertArrayEquals(HelperServer.START_TOKEN, token);

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            new FileStreamCommand(data.toString(), false).writeCommand(new DataOutputStream(command));
            out.writeByte(HelperServer.TYPE_EXEC);
            out.writeShort(3);
            out.writeInt(command.size());
            out.write(command.toByteArray());
            out.flush();

            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            int exitCode = -1;
            while (exitCode < 0) {
                byte type = in.readByte();
                short channel = in.readShort();
                int length = in.readInt();
                if (type == HelperServer.TYPE_CLOSE) {
                    exitCode = length;
                } else if (type == HelperServer.TYPE_OK || type == HelperServer.TYPE_END || type == HelperServer.TYPE_ERROR) {
                    byte[] body = new byte[Math.max(length, 0)];
                    in.readFully(body);
                    assertNotEquals(HelperServer.TYPE_ERROR, type, new String(body, StandardCharsets.UTF_8));
                    if (type == HelperServer.TYPE_OK) stdout.write(body);
                } else if (type == HelperServer.TYPE_EXEC) {
                    in.readFully(new byte[Math.max(length, 0)]);
                }
                if (type != HelperServer.TYPE_STATUS) assertEquals(3, channel);
            }
            assertEquals(0, exitCode);
            assertEquals("hello from the helper\n", stdout.toString(StandardCharsets.UTF_8));

            out.writeByte(HelperServer.TYPE_CLOSE);
            out.writeShort(0);
            out.writeInt(-1);
            out.flush();
            assertTrue(helper.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, helper.exitValue());
        } finally {
            helper.destroyForcibly();
        }
    }
}
