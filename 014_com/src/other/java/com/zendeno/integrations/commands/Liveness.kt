/*
 * Liveness choices for allocation data, used by AllocConfiguration's liveness field.
 */
package com.zendeno.integrations.commands

enum class Liveness { LIVE, GCED, ALL }
