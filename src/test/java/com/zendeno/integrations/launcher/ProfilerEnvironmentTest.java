package com.zendeno.integrations.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ProfilerEnvironmentTest
{
    @Test
    void releaseFileOfTheInstallationDecidesLegacy(@TempDir Path installation) throws Exception
    {
        Files.createDirectories(installation.resolve("bin"));
        Files.write(installation.resolve(ProfilerEnvironment.RELEASE_DIR),
                "zendenoVersion=14.8_1\nbuild=a=b\nno separator\n".getBytes(StandardCharsets.UTF_8));
        String executable = installation.resolve("bin").resolve("zendeno").toString();

        ProfilerEnvironment environment = new ProfilerEnvironment(executable);
        assertEquals("14.8_1", environment.getProperties().get("zendenoVersion"));
        assertEquals("a=b", environment.getProperties().get("build"));
        assertTrue(environment.isLegacy());

        Files.write(installation.resolve(ProfilerEnvironment.RELEASE_DIR),
                "zendenoVersion=15.0\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(new ProfilerEnvironment(executable).isLegacy());
    }

    @Test
    void missingInstallationIsLegacyWithoutProperties(@TempDir Path dir)
    {
        ProfilerEnvironment environment = new ProfilerEnvironment(dir.resolve("none").resolve("bin").resolve("zendeno").toString());
        assertTrue(environment.getProperties().isEmpty());
        assertTrue(environment.isLegacy());
        assertTrue(com.zendeno.integrations.util.ClassNameIndexer.indexDirectory(new File(dir.toFile(), "none")).isEmpty());
    }
}
