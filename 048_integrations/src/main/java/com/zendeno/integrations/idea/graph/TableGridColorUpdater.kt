/*
 * Sets a table's grid color to match the current look and feel; it can be called directly or used
 * as a no-argument function.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.ide.ui.LafManager
import com.intellij.ui.table.TableView
import java.awt.Color
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource

class TableGridColorUpdater(private val table: TableView<*>) : () -> Unit {

    override fun invoke() = applyGridColor()

    fun applyGridColor() {
        // Windows look and feels use the control color for the grid
        table.gridColor = when (LafManager.getInstance().currentLookAndFeel?.name?.startsWith("Windows")) {
            // Builds a plain Color from the RGB value, not a UI resource; a null look-and-feel
            // name falls to the else branch.
            true -> Color(UIManager.getColor("control").rgb)
            else -> UIManager.getColor("Table.gridColor") ?: ColorUIResource(Color.GRAY)
        }
    }

}
