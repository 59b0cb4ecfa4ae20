/*
 * Shows the biggest-objects rows of a BiggestObjectsView as a drill-down sunburst chart, with a
 * legend panel added to the chart's wrapper panel. Drilling into an object node asks the view for
 * that node's child rows and makes the node the new root. Every setRows call, including the one
 * made by restoreState, rebuilds the legend from the controller's current grouping. Right-clicking
 * an object node stores it as selectedNode and fills the popup with the view's node actions, and
 * getReferencePath later turns that node's tree path into an outgoing reference path. saveState
 * and restoreState copy the drill-down stack and the rows into and out of a ViewMemento.
 */
package com.zendeno.frontend.biggestobjects

import com.welneria.framework.gui.ColorIcon
import com.welneria.framework.gui.SwingLafUtils as GuiColors
import com.welneria.framework.gui.sunburst.SunburstChart
import com.welneria.framework.gui.sunburst.SunburstPanel
import com.welneria.framework.gui.toolbar.MenuBuilder as MenuStager
import com.zendeno.core.jfr.references.ReferenceDirection
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.views.heap.walker.objects.ActionFactory
import com.zendeno.frontend.views.heap.walker.objects.ReferencePath
import com.zendeno.frontend.views.heap.walker.objects.nodes.ClassNode
import com.zendeno.frontend.views.heap.walker.objects.nodes.ObjectTreeNode
import com.zendeno.frontend.views.heap.walker.objects.nodes.RenderModeSource
import com.zendeno.frontend.views.heap.walker.objects.model.GroupNode
import com.zendeno.frontend.views.heap.walker.objects.model.ViewMemento
import java.awt.Color
import java.awt.Component
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Sunburst chart of the biggest objects, with a legend for the shown node types.
 */
internal class ObjectTreeView(val view: BiggestObjectsView) : SunburstPanel<SunburstItem>(false) {

    companion object {
        /**
         * Padding applied to the sub label of header rows in the list renderer.
         */
        private val cellBorder = EmptyBorder(0, 5, 0, 3)
    }

    /**
     * Transparent horizontal row of legend entries, so the wrapper's background shows through. It
     * is refilled on every setRows call.
     */
    private val legendPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        isOpaque = false
        border = EmptyBorder(5, 10, 0, 5)
    }

    /**
     * Set only by populatePopupMenu, when the clicked node is an object node with a heap object.
     * It keeps the last such node, so getReferencePath reflects the most recent context menu and
     * not the current chart root.
     */
    private var selectedNode: ObjectTreeNode? = null

    init {
        initComponents()
    }

    override fun isDrillDownSupported(): Boolean {
        return true
    }

    /**
     * The new root segment spans the full range 0f to 1f with the node's retained size and a
     * parent size of 0, so its tooltip shows no percent-of-parent part. The cast relies on
     * canDrillDown admitting only object tree nodes.
     */
    override fun createRootInfo(hitInfo: SunburstChart.HitInfo): SunburstPanel.RootInfo<SunburstItem> {
        val node = (hitInfo.item as SunburstItem).node
        val rows = view.createRows(node as ObjectTreeNode)
        return SunburstPanel.RootInfo<SunburstItem>(rows, SunburstItem(node, node.heapObject.retainedSize, 0, view, 0f, 1f, Color.BLACK))
    }

    /**
     * Group and class segments are never drillable, even where the framework would allow it.
     */
    override fun canDrillDown(hitInfo: SunburstChart.HitInfo) = super.canDrillDown(hitInfo) && (hitInfo.item as SunburstItem).node is ObjectTreeNode

    /**
     * The top-level title depends on whether the heap walker shows all objects or only the current
     * object set.
     */
    override fun getRootTitle() = if (view.heapWalkerView.isShowingAllObjects()) FrontendMessages.getMessage("all.objects.label") else FrontendMessages.getMessage("current.object.set.label")

    /**
     * A null item stands for the top level.
     */
    override fun getLevelTitle(item: SunburstItem?) =
        if (item === null) FrontendMessages.getMessage("biggest.objects.label") else FrontendMessages.getMessage("directly.retained.instances.label")

    /**
     * Group and class rows get a LabelFormatter prefix ahead of the plain text, and the group
     * prefix also uses the item's parentSize.
     */
    override fun getListText(node: SunburstItem): String {
        val treeNode = node.node
        return if (treeNode is GroupNode) {
            LabelFormatter.getGroupNodePrefix(treeNode, view.heapWalkerView, node.parentSize) + node.getPlainText()
        } else if (treeNode is ClassNode) {
            LabelFormatter.getClassNodePrefix(treeNode, view.heapWalkerView) + node.getPlainText()
        } else {
            node.getPlainText()
        }
    }

    /**
     * Wraps the framework's default renderer so header rows can be drawn by the tree label
     * formatter instead.
     */
    override fun createCellRenderer(): ListCellRenderer<SunburstItem> {
        return CellRenderer(
            super.createCellRenderer()
        )
    }

    /**
     * Framework entries come first. For an object node, the action factory is pointed at that node
     * before its actions are added, so every added action works on the clicked node, and a
     * separator closes the section.
     */
    override fun populatePopupMenu(menuStager: MenuStager, hitInfo: SunburstChart.HitInfo) {
        super.populatePopupMenu(menuStager, hitInfo)

        val node = (hitInfo.item as SunburstItem).node

        if (node is ObjectTreeNode && node.heapObject != null) {
            selectedNode = node

            val actionFactory = view.nodeActions
            actionFactory.setNodes(listOf(ActionFactory.createSelection(node)))

            menuStager.apply {
                actionFactory.setNodes(listOf(ActionFactory.createSelection(node)))
                addAction(view.controller.selectAction, MenuStager.DEFAULT_SECTION)
                addAction(actionFactory.showInGraphAction, MenuStager.DEFAULT_SECTION)
                addAction(actionFactory.useObjectsAction, MenuStager.DEFAULT_SECTION)
                addAction(actionFactory.useRetainedAction, MenuStager.DEFAULT_SECTION)
                addAction(actionFactory.useReferencesAction, MenuStager.DEFAULT_SECTION)
                addAction(actionFactory.copyAction, MenuStager.DEFAULT_SECTION)
                addSeparator(MenuStager.DEFAULT_SECTION)
            }
        }
    }

    /**
     * Legend entries depend on the grouping, so each change of rows refreshes them.
     */
    override fun setRows(rows: List<*>) {
        super.setRows(rows)
        rebuildLegend()
    }

    // Rebuilds the legend for the current grouping
    private fun rebuildLegend() {
        // Cleared first so entries from the previous grouping do not accumulate.
        legendPanel.removeAll()

        val grouping = view.controller.grouping

        if (grouping.isGroupByClassLoader) {
            addColorLegendEntry(legendPanel, FrontendMessages.getMessage("sunburst.legend.class.loaders"), BiggestObjectsView.COLOR_CLASS_LOADER)
        }

        // With grouping by class loader only, the legend reads class loaders, instances, object
        // arrays, primitive arrays and smaller objects.
        if (grouping.isGroupByClass) {
            addIconLegendEntry(legendPanel, FrontendMessages.getMessage("sunburst.legend.classes"), SunburstPanel.createPaletteStatusIcon(BiggestObjectsView.PALETTE_CLASS))
        } else {
            addIconLegendEntry(legendPanel, FrontendMessages.getMessage("sunburst.legend.instances"), SunburstPanel.createPaletteStatusIcon())
        }

        addColorLegendEntry(legendPanel, FrontendMessages.getMessage("sunburst.legend.object.arrays"), BiggestObjectsView.COLOR_OBJECT_ARRAY)
        addColorLegendEntry(legendPanel, FrontendMessages.getMessage("sunburst.legend.primitive.arrays"), BiggestObjectsView.COLOR_PRIMITIVE_ARRAY)
        addColorLegendEntry(legendPanel, FrontendMessages.getMessage("sunburst.legend.smaller.objects"), BiggestObjectsView.COLOR_CUTOFF)
    }

    private fun addColorLegendEntry(panel: JPanel, label: String, color: Color) = addIconLegendEntry(panel, label, ColorIcon(color))

    /**
     * Each entry is followed by a 12 pixel strut that separates it from the next.
     */
    private fun addIconLegendEntry(panel: JPanel, label: String, icon: ColorIcon) {
        panel.add(JLabel(label, icon, SwingConstants.LEFT))
        panel.add(Box.createHorizontalStrut(12))
    }

    override fun createWrapperPanel(): JPanel {
        val panel = super.createWrapperPanel()
        // "spanx" is passed as the layout constraint for the legend in the wrapper panel.
        panel.add(legendPanel, "spanx")
        return panel
    }

    fun saveState(memento: ViewMemento) {
        // rootInfos is the drill-down stack, and toList copies it so later drilling does not alter
        // the saved memento.
        val path = rootInfos
        memento.rootInfos = path.toList()
        memento.rows = getRows()
    }

    fun restoreState(memento: ViewMemento) {
        // Rows are set first, which also rebuilds the legend. The root stack is then replaced in
        // place and showCurrentRoot redraws from it. A null list in the memento leaves the stack
        // empty.
        setRows(memento.rows)
        val path = rootInfos
        path.clear()
        memento.rootInfos?.let(path::addAll)
        showCurrentRoot()
    }

    fun getReferencePath(): ReferencePath? {
        // drop(1) removes the tree root so the path starts below it. The result is null until a
        // node has been picked through the popup menu.
        val parents = selectedNode?.path?.toList()?.drop(1)?.filterIsInstance<DefaultMutableTreeNode>()
        return parents?.let { ReferencePath(ReferenceDirection.OUTGOING, parents) }
    }

    /**
     * Also serves as the RenderModeSource for its LabelFormatter and passes on the compact mode
     * from the display options.
     */
    private inner class CellRenderer(private val defaultRenderer: ListCellRenderer<SunburstItem>) : RenderModeSource, ListCellRenderer<SunburstItem> {

        private val treeRenderer = object : LabelFormatter(view, this) {
            override fun isHighlighted(node: ClassNode) = false
        }

        /**
         * Used only as the tree argument for the tree cell renderer and never displayed.
         */
        private val tree = JTree()

        override fun isCompactMode(): Boolean {
            return view.displayOptions.isCompactMode
        }

        override fun getListCellRendererComponent(list: JList<out SunburstItem>?, value: SunburstItem?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            return renderCell(list, value, index, isSelected, cellHasFocus)
        }

        private fun renderCell(list: JList<out SunburstItem>?, value: SunburstItem?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            val node = value?.node
            val component =
                defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel

            // Header rows are drawn by the tree label formatter, and its sub label 3 takes the
            // default renderer's icon and cellBorder padding. All other rows use the default label
            // unchanged.
            val treeComponent = if (node is HeaderNode) {
                treeRenderer.getTreeCellRendererComponent(tree, node, isSelected, true, true, index, cellHasFocus)
                    .also { treeRenderer.getSubLabel(3).apply { icon = component.icon; border = cellBorder } }
            } else {
                component
            }

            // Every row gets the list background, whatever isSelected is.
            treeComponent.background = GuiColors.getListBackground()
            return treeComponent
        }
    }
}
