/*
 * When run, shows an error dialog with the message, followed by ": " and the exception's string
 * form if an exception is given.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.ui.Messages

internal class ErrorDialogRunnable(private val message: String, private val exception: Exception?) : Runnable {
    override fun run() {
        val dialogMessage = buildString {
            append(message)
            exception?.let {
                append(": ")
                append(it)
            }
        }

        Messages.showErrorDialog(dialogMessage, "ZendeNo Error")
    }
}
