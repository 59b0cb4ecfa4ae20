/*
 * Helpers for IntelliJ actions: they create data keys, look up registered actions by ID, add
 * actions to groups by ID, and show a BalloonPanel as a balloon. showBalloon builds the balloon
 * and stores it in the panel's balloon property before showing it. It places the balloon below the
 * bottom centre of the component that fired the event.
 */
package com.zendeno.integrations.idea.util

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JComponent
import javax.swing.SwingUtilities

fun <T> createDataKey(name: String): DataKey<T> = DataKey.create<T>(name)

/**
 * A missing action fails at once with a RuntimeException, so callers never receive a null action.
 */
fun getActionById(id: String) = ActionManager.getInstance().getAction(id)
    ?: throw RuntimeException("Action with ID $id is not registered")

fun DefaultActionGroup.addAction(id: String) {
    addAction(getActionById(id))
}

fun showBalloon(actionBalloonContent: BalloonPanel, event: AnActionEvent?) {
    val builder = JBPopupFactory.getInstance()
        .createDialogBalloonBuilder(actionBalloonContent, null)

    builder.setHideOnClickOutside(true)
    builder.setCloseButtonEnabled(false)
    builder.setAnimationCycle(0)
    builder.setBlockClicksThroughBalloon(true)

    val balloon = builder.createBalloon()

    actionBalloonContent.balloon = balloon

    // The event must be non-null and its input event's source must be a JComponent; otherwise this
    // cast throws.
    val component = event?.inputEvent?.source as JComponent
    val window = SwingUtilities.windowForComponent(component)
    val point = RelativePoint(component, Point(component.width / 2, component.height))

    // shift the point to the right if it is too close to the left edge of the window
    if (window != null) {
        val point1 = RelativePoint(window, Point(0, 0))
        // Example: if the anchor is at screen x 130 and the window's left edge is at 100, the gap
        // is 30, which is under 40, so the anchor moves 40 pixels right.
        if (point.screenPoint.x - point1.screenPoint.x < 40) {
            point.point.x += 40
        }
    }

    balloon.show(point, Balloon.Position.below)
}
