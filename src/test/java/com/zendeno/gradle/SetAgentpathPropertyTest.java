package com.zendeno.gradle;

import com.zendeno.agent.AgentEnvironment;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Applies the plug-in to a project and runs its setAgentPathProperty task the way Gradle does.
 */
class SetAgentpathPropertyTest
{
    @Test
    void setsTheAgentPathAsAnExtraProperty(@TempDir Path dir) throws Exception
    {
        File installDir = dir.resolve("zendeno").toFile();
        Files.createDirectories(installDir.toPath().resolve("bin"));
        Files.createFile(installDir.toPath().resolve("bin/agent.jar"));
        File config = Files.createFile(dir.resolve("config.xml")).toFile();

        Project project = ProjectBuilder.builder().withProjectDir(dir.resolve("project").toFile()).build();
        project.getPluginManager().apply(ZendeNoPlugin.class);
        project.getExtensions().getByType(ZendeNoExtension.class).setInstallDir(installDir);
        SetAgentpathProperty task = (SetAgentpathProperty) project.getTasks().getByName("setAgentPathProperty");
        task.setPropertyName("profilerAgent");
        task.setPort(8849);
        task.setOffline(true);
        task.setSessionId(5);
        task.setConfigFile(config);
        task.setDebugOptions(List.of("trace"));
        task.setProperty();

        assertEquals("-agentpath:" + new File(installDir, "bin/" + AgentEnvironment.getRelativeLibraryPath())
                        + "=port=8849,offline,id=5,config=" + config.getPath() + ",trace",
                project.getExtensions().getExtraProperties().get("profilerAgent"));
    }
}
