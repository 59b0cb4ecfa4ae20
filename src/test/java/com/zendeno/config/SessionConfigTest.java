package com.zendeno.config;

import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.ProfilerConfig;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SessionConfigTest
{
    @Test
    void sessionSettingsSurviveASave(@TempDir Path dir)
    {
        // A session starts from the installation's settings: its bin and config folders.
        assertTrue(dir.resolve("bin").toFile().mkdir() && dir.resolve("config").toFile().mkdir());
        ProfilerConfig.setBaseDirectory(dir.resolve("bin").toFile());
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            SessionConfig session = new SessionConfig();
            session.setHostName("profiled.example");
            session.setPort(8849);
            session.getConfig().setHostName("gateway.example");
            session.getConfig().setPort(2222);
            // The JDK choice is set through the base's enum hook, as the JDK selector does.
            session.setEnumValue(JdkOverrideMode.JDK);

            Element element = new Element("session");
            session.writeSettings(element);
            SessionConfig back = new SessionConfig();
            back.readSettings(element);

            assertEquals(8849, back.getPort(), "the session's own port");
            assertEquals("profiled.example", back.getHostName());
            assertEquals("gateway.example", back.getConfig().getHostName());
            assertEquals(2222, back.getConfig().getPort());
            assertTrue(back.getConfig().getHops().isEmpty(), "no SSH hop was saved");
            assertEquals(JdkOverrideMode.JDK, back.getJdkMode());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
