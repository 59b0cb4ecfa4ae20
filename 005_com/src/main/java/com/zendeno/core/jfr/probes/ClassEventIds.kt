/*
 * File-private id constants: 10 for load and 11 for define.
 */
package com.zendeno.core.jfr.probes

private const val LOAD_EVENT_ID = 10
private const val DEFINE_EVENT_ID = 11
