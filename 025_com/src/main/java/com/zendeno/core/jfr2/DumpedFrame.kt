/*
 * An immutable stack frame: the class, method and line number.
 */
package com.zendeno.core.jfr2

data class DumpedFrame(val className: String, val methodName: String, val lineNumber: Int)
