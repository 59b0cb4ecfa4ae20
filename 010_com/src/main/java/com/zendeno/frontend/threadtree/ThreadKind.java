/*
 * Kind of threads a dump request covers; in ThreadDumpPanel only VIRTUAL sets the request's
 * virtual flag.
 */
package com.zendeno.frontend.threadtree;

public enum ThreadKind {
    PLATFORM,
    VIRTUAL
}
