/*
 * Graph kinds; each GraphConfiguration subclass reports exactly one of them.
 */
package com.zendeno.integrations.commands

enum class DataType {
    CPU,
    ALLOC,
    PROBE
}
