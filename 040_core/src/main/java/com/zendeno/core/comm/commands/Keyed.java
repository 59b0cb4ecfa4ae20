package com.zendeno.core.comm.commands;

/**
 * A constant that is also known by a short key, as used in settings and on the command line.
 */
public interface Keyed {

    String getKey();
}
