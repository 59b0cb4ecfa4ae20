/*
 * Shows a single-selection table of method nodes for the profiler graph and hands the selected
 * node to the platform as data. The constructor sets up styling, speed search, a context menu, and
 * keyboard and double-click navigation. Later, setGraphData replaces the rows, renames and enables
 * or disables the invocation column, and rewrites the header text. Navigation reads the current
 * selection and resolves it through the session's project. The empty-table message is worked out
 * again from the session and the graph index each time data is set.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.LafManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TableSpeedSearch
import com.intellij.ui.table.JBTable
import com.intellij.ui.table.TableView
import com.intellij.util.ui.JBUI
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.FrontendPanel
import com.zendeno.integrations.idea.ProfilerSession
import com.zendeno.integrations.idea.SnapshotSession
import com.zendeno.integrations.idea.source.SourceNavigator
import com.zendeno.integrations.idea.util.getActionById
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.util.Collections
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import net.miginfocom.swing.MigLayout

class GraphTablePanel(private val frontendPanel: FrontendPanel) : JPanel(), DataProvider {
    private val model = MethodTableModel()
    private val table = TableView(model)
    /**
     * Holds the last configuration passed to setGraphData; it is null until then, or when the
     * caller passes null.
     */
    private var cpuConfiguration: GraphConfiguration.CpuConfiguration? = null

    init {
        // JBUI.scale makes the row height follow the IDE's HiDPI scale factor instead of staying
        // at 22 raw pixels.
        table.rowHeight = JBUI.scale(22)
        val gridUpdater = TableGridColorUpdater(table)
        gridUpdater.applyGridColor()
        // The grid colour is applied once here, and the listener applies it again whenever the
        // look and feel changes.
        LafManager.getInstance().addLafManagerListener(LafGridColorListener(gridUpdater))
        // updateColumnHeaders matches view columns to columnInfos by position, so letting users
        // reorder columns would put titles on the wrong columns.
        table.tableHeader.reorderingAllowed = false
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        NavigationDoubleClickListener(this).installOn(table)
        updateEmptyText(table)
        TableSpeedSearch(table).setClearSearchOnNavigateNoMatch(true)

        val group = DefaultActionGroup()
        group.add(NavigateAction("Navigate To Source", "Navigate to the source code of the selected method",
            AllIcons.Actions.EditSource, table, this))
        group.addSeparator()
        group.add(ActionManager.getInstance().getAction("ZendeNo.ShowInZendeNo.ContextMenu"))

        PopupHandler.installUnknownPopupHandler(table, group, ActionManager.getInstance())

        // Enter, plus Cmd+PageDown on macOS or Ctrl+PageDown elsewhere, all map to one action key,
        // which the action map binds to NavigateKeyAction.
        val map = table.getInputMap(WHEN_FOCUSED)
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), NAVIGATE_TO_SOURCE)
        if (SystemInfo.isMac) {
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.META_DOWN_MASK), NAVIGATE_TO_SOURCE)
        } else {
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK), NAVIGATE_TO_SOURCE)
        }
        table.actionMap.put(NAVIGATE_TO_SOURCE, NavigateKeyAction(this))

        layout = MigLayout("insets 0", "[grow]")
        add(ScrollPaneFactory.createScrollPane(table), "grow, push")
    }

    /**
     * Order matters here: the rows are replaced before the empty text is recomputed, and the
     * invocation column is renamed before updateColumnHeaders copies the names into the header.
     */
    fun setGraphData(methodNodes: List<MethodNode<MethodDescriptor>>, configuration: GraphConfiguration.CpuConfiguration?) {
        cpuConfiguration = configuration
        model.items = methodNodes
        updateEmptyText(table)
        // The model must hold an InvocationCountColumn, because first() throws
        // NoSuchElementException when none is found.
        val invocationsColumn = model.columnInfos.filterIsInstance<InvocationCountColumn>().first()
        val invocationsTitle = configuration?.threadStatus?.invocationsTitle?: ThreadStatus.INVOCATIONS_TITLE
        invocationsColumn.setName(invocationsTitle)
        // With no configuration the column stays enabled; otherwise it follows the instrumentation
        // flag.
        invocationsColumn.isEnabled = configuration?.instrumentation ?: true
        updateColumnHeaders()
    }

    /**
     * Copies each column info's name into the TableColumn at the same index and then repaints the
     * header; this relies on the view columns and columnInfos having the same count and order.
     */
    private fun updateColumnHeaders() {
        val columnModel = table.columnModel
        val list = Collections.list(columnModel.columns)
        for ((i,c) in list.withIndex()) {
            val column = model.columnInfos[i]
            c.headerValue = column.name
        }
        table.tableHeader.repaint()
    }

    /**
     * Selects the node, scrolls its row into view and moves focus to the table, so the Enter and
     * PageDown bindings work straight away.
     */
    fun selectNode(methodNode: MethodNode<MethodDescriptor>) {
        table.setSelection(setOf(methodNode))
        val row = table.selectedRow
        table.scrollRectToVisible(table.getCellRect(row, 0, true))
        table.requestFocusInWindow()
    }

    /**
     * Only METHOD_NODE_KEY gives back the selected node, which is null when nothing is selected;
     * every other id returns null.
     */
    fun getNodeForDataId(dataId: String): MethodNode<MethodDescriptor>? {
        if (dataId == METHOD_NODE_KEY.name) {
            return table.selectedObject as MethodNode<MethodDescriptor>?
        }

        return null
    }

    override fun getData(dataId: String): Any? = getNodeForDataId(dataId)

    private fun getFrontend(): ProfilerSession {
        return frontendPanel.session
    }

    internal fun navigateToSelectedSource() {
        (table.selectedObject as MethodNode<MethodDescriptor>?)?.let { node ->
            SourceNavigator.navigateToTarget(node.toNavigationTarget(),getFrontend().project)
        }
    }

    /**
     * Has three outcomes. HPROF snapshots get a fixed notice. If the graph index belongs to this
     * session, a graph was computed but had no rows. Otherwise the text offers an Apply Graph
     * link.
     */
    private fun updateEmptyText(tbl: JBTable) {
        val session = getFrontend()
        if (session is SnapshotSession && session.isHprofSnapshot()) {
            tbl.emptyText.text = "Graph is not available for HPROF snapshots"
        } else {
            if (GraphManager.getInstance(getFrontend().project).index?.sessionId == getFrontend().sessionName) {
                tbl.emptyText.text = "No profiling data was recorded"
            } else {
                tbl.emptyText.text = "No graph was calculated. Click on "
                tbl.emptyText.appendText("Apply Graph", SimpleTextAttributes.LINK_ATTRIBUTES, ActionListener {
                    // The link click gives no action event, so one is built from a KeyEvent on the
                    // table and the toolbar's data context; the ApplyGraph action then runs with
                    // the same context it would get from the toolbar.
                    val event = AnActionEvent.createFromInputEvent(
                        KeyEvent(tbl, 0, 0, 0, 0, ' '),
                        "graphHotspots",
                        Presentation(),
                        frontendPanel.toolbar.toolbarDataContext
                    )
                    getActionById("ZendeNo.ApplyGraph").actionPerformed(event)

                })
                tbl.emptyText.appendText(" above.")
            }
        }
    }

    companion object {
        const val NAVIGATE_TO_SOURCE: String = "navigateToSource"
    }
}
