/*
 * Logging helpers that all write at error level to the "zendeno-plugin" category.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.diagnostic.Logger

fun logException(throwable: Throwable) {
    logger.error(throwable)
}

fun logThrowable(throwable: Throwable) {
    logger.error(throwable)
}

fun logMessage(message: String, throwable: Throwable? = null) {
    if (throwable != null) {
        logger.error(message, throwable)
    } else {
        logger.error(message)
    }
}

/**
 * Looked up again through Logger.getInstance on every access rather than cached.
 */
val logger: Logger
    get() = Logger.getInstance("zendeno-plugin")
