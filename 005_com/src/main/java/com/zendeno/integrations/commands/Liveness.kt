/*
 * Three allocation liveness choices; AllocConfiguration's no-arg constructor picks LIVE.
 */
package com.zendeno.integrations.commands

enum class Liveness {
    LIVE,
    GCED,
    ALL
}
