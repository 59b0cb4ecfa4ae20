package com.zendeno.core.comm;

/**
 * The context a block of profiling data was produced in. The data classes keep it with what they
 * read and hand it out unchanged; nothing is read from it yet.
 */
public class Context {
}
