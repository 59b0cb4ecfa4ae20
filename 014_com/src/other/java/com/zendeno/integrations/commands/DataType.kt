/*
 * Kinds of graph data; ClearMethodGraphDataCommand defaults to CPU.
 */
package com.zendeno.integrations.commands

enum class DataType {CPU, ALLOC, PROBE}
