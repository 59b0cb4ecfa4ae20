/*
 * Lists the three data kinds CPU, ALLOC and PROBE.
 */
package com.zendeno.integrations.commands

enum class DataType {
    CPU, ALLOC, PROBE
}
