package com.zendeno.frontend;

/**
 * Two modes of running, GUI and OFFLINE, with no behavior attached.
 */
enum RunMode 
{
    GUI, OFFLINE;
}
