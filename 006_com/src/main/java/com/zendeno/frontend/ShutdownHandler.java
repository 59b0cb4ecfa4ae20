package com.zendeno.frontend;

/**
 * Callback that ExportApplication.shutdown runs in place of System.exit when one is registered.
 */
public interface ShutdownHandler 
{
    void execute();
}
