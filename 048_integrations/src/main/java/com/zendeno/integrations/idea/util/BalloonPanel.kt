/*
 * Swing panel base with a nullable, mutable slot for an associated Balloon.
 */
package com.zendeno.integrations.idea.util

import com.intellij.openapi.ui.popup.Balloon
import javax.swing.JPanel

abstract class BalloonPanel : JPanel() {
    var balloon: Balloon? = null
}
