package com.zendeno.cli;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EnableApplicationTest
{
    @Test
    void guiAndOfflineModeExcludeEachOther() throws Exception
    {
        // the options are checked before any JVM is looked for; the usage error ends with the usage text
        Process jpenable = HprofApplicationTest.java(null, EnableApplication.class, "--pid=1", "--gui", "--offline");
        String output = HprofApplicationTest.finish(jpenable);
        assertTrue(output.contains("Usage error: cannot specify --gui and --offline at the same time."), output);
        assertTrue(output.contains("Usage: jpenable [options]"), output);
        assertFalse(output.contains("Connecting to"), output);
        assertEquals(0, jpenable.exitValue(), output);
    }
}
