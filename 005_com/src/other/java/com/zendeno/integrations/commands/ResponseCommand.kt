/*
 * Serializable sealed command base whose mutable requestId defaults to zero until assigned.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.Serializable

@Serializable
sealed class ResponseCommand : Command() {
    var requestId : Int = 0
}
