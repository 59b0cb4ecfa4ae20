/*
 * The liveness choices LIVE, GCED and ALL, used by allocation graph requests.
 */
package com.zendeno.integrations.commands

enum class Liveness {
    LIVE, GCED, ALL
}
