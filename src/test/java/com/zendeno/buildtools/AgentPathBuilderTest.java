package com.zendeno.buildtools;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AgentPathBuilderTest
{
    @Test
    void buildsAgentPathWithOptionsInOrder() throws Exception
    {
        File base = new File("/opt/tool");
        String path = AgentPathBuilder.build(new AgentSettings(base, 8849, false, true, new File("cfg.xml"), 5, List.of("extra=1")));
        assertTrue(path.startsWith("-agentpath:" + new File(base, "bin") + File.separator), path);
        assertTrue(path.endsWith("=port=8849,offline,id=5,config=cfg.xml,extra=1"), path);
    }

    @Test
    void leavesOutTheEqualsSignWithoutOptions() throws Exception
    {
        String path = AgentPathBuilder.build(new AgentSettings(new File("/opt/tool"), 0, false, false, new File(""), 0, null));
        assertFalse(path.contains("="), path);
    }

    @Test
    void rejectsOfflineWithNowaitAndAMissingSessionId()
    {
        assertThrows(InvalidConfigException.class,
                () -> AgentPathBuilder.build(new AgentSettings(new File("."), 0, true, true, null, 1, null)));
        assertThrows(InvalidConfigException.class,
                () -> AgentPathBuilder.build(new AgentSettings(new File("."), 0, true, false, null, 0, null)));
    }
}
