package com.zendeno.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProfilerConfigTest
{
    @Test
    void savesASessionAndReadsItBack(@TempDir Path dir)
    {
        // The installation's bin and config folders, and a user folder of the test's own.
        assertTrue(dir.resolve("bin").toFile().mkdir() && dir.resolve("config").toFile().mkdir());
        ProfilerConfig.setBaseDirectory(dir.resolve("bin").toFile());
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            roundTrip(dir);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private static void roundTrip(Path dir)
    {
        // The program always starts from a config it has read (its template on the first run).
        ProfilerConfig config = ProfilerConfig.fromXml("<config/>");
        SessionConfig session = new SessionConfig();
        session.setSessionId(config.nextSessionId());
        session.setName("Test session");
        session.setMainClass("com.example.Main");
        config.setSessions(List.of(session));

        File file = dir.resolve("saved.xml").toFile();
        config.saveTo(file);
        ProfilerConfig read = ProfilerConfig.loadFrom(file);

        SessionConfig back = read.findSession(session.getKey());
        assertNotNull(back, "the saved session is found by its key");
        assertEquals("Test session", back.getName());
        assertEquals("com.example.Main", back.getMainClass());
        assertNotEquals(session.getKey(), config.nextSessionId(), "a new id each time");
    }
}
