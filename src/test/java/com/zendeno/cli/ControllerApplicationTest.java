package com.zendeno.cli;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ControllerApplicationTest
{
    @Test
    void aCommandFileNeedsTheNonInteractiveMode() throws Exception
    {
        // the options are checked before anything is connected; the usage error ends with the usage text
        Process jpcontroller = HprofApplicationTest.java(null, ControllerApplication.class, "--command-file=commands.txt", "localhost:1");
        String output = HprofApplicationTest.finish(jpcontroller);
        assertTrue(output.contains("Usage error: cannot specify --command-file without --non-interactive."), output);
        assertTrue(output.contains("Usage: jpcontroller [options] [host:port | pid]"), output);
        assertFalse(output.contains("Connecting to"), output);
        assertEquals(0, jpcontroller.exitValue(), output);
    }
}
