/*
 * Hosts a profiler frontend inside a run configuration's console as an extra, non-closable tab,
 * and ties the session's lifetime to the launched process. startSession adds the session tab, then
 * adds and removes a throwaway placeholder. onActivate takes the session tab back out of the
 * console, and activate destroys the launched process after the base activation. showInToolWindow
 * and stopSession look up content in the IDE UI, one by run layout identity and the other by
 * component type; each does nothing when no content matches.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.diagnostic.logging.AdditionalTabComponent
import com.intellij.diagnostic.logging.LogConsoleManagerBase
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project
import com.zendeno.integrations.idea.FrontendPanel
import com.zendeno.integrations.idea.zendeno16
import com.zendeno.integrations.idea.activateContent
import com.zendeno.integrations.idea.getToolWindow2
import java.awt.BorderLayout
import javax.swing.JComponent

class ZendeNoRunSession(
    project: Project,
    private val processHandler: ProcessHandler,
    private val consoleManager: LogConsoleManagerBase,
    private val runnerLayoutUi: RunnerLayoutUi
) : com.zendeno.integrations.idea.ProfilerSession(project) {
    /**
     * Built during construction with this session, so the frontend panel already exists when
     * startSession adds the tab.
     */
    private val sessionTab = ZendeNoSessionTab(this)

    /**
     * Read through the tab on every access, so the model is always the FrontendPanel that the tab
     * created.
     */
    override val model get() = sessionTab.session

    override fun activate() {
        super.activate()
        // Destroying the process after super.activate means activating the session also ends the
        // profiled run.
        processHandler.destroyProcess()
    }

    override fun startSession() {
        // Marking the returned content as not closeable keeps the user from closing the profiler
        // tab in the console.
        consoleManager.addAdditionalTabComponent(sessionTab, ZendeNoConstants.PRODUCT_NAME, zendeno16).isCloseable = false

        // Add a placeholder tab and remove it again right away
        val dummyTab = ZendeNoTabPlaceholder()
        consoleManager.addAdditionalTabComponent(dummyTab, "Dummy")
        consoleManager.removeAdditionalTabComponent(dummyTab)
    }

    override fun onActivate() {
        super.onActivate()
        // Only the session tab is removed here, because the placeholder was already removed in
        // startSession.
        consoleManager.removeAdditionalTabComponent(sessionTab)
    }

    override fun isProjectDisposed(): Boolean {
        // A terminated process counts as disposed, so the session ends with the run even while the
        // project stays open.
        return super.isProjectDisposed() || processHandler.isProcessTerminated
    }

    override fun showInToolWindow(onActivate: (() -> Unit)?) {
        // Picks the tool window content whose run descriptor holds this session's RunnerLayoutUi,
        // compared by identity; contents without a descriptor never match.
        val tab = getToolWindow2(project).contentManager.contents.find {
            val descriptor = it.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
            descriptor?.runnerLayoutUi === runnerLayoutUi
        }
        // When nothing matches, the content is not activated and onActivate is never invoked.
        if (tab != null) {
            activateContent(project, tab, onActivate)
        }
    }

    /**
     * Reports running unconditionally, unlike isProjectDisposed, which checks the process.
     */
    override fun isRunning() = true
    override fun stopSession() {
        runnerLayoutUi.contentManager.apply {
            // Keeps contents whose component is a ZendeNoSessionTab or a subclass of it.
            val sessionTabs = contents.filter {
                ZendeNoSessionTab::class.java.isAssignableFrom(it.component.javaClass)
            }
            // The map is keyed by tab component, so a component seen twice keeps its first
            // position but its last content. The first entry in that order is the one selected.
            val firstTab = sessionTabs.map {
                Pair(it.component as ZendeNoSessionTab, it)
            }.toMap().values.firstOrNull()
            if (firstTab != null) {
                // The second argument asks for focus as well as selection.
                setSelectedContent(firstTab, true)
            }
        }
    }

    /**
     * Blank tab component with no toolbar, search or focus target and nothing to release on
     * dispose. It is open so the session tab can extend it.
     */
    open class ZendeNoTabPlaceholder : AdditionalTabComponent() {
        override fun dispose() {

        }

        override fun getTabTitle() = ZendeNoConstants.PRODUCT_NAME

        override fun getSearchComponent(): JComponent? {
            return null
        }

        override fun getToolbarPlace(): String? {
            return null
        }

        override fun getToolbarContextComponent(): JComponent? = null

        override fun isContentBuiltIn(): Boolean = false

        override fun getToolbarActions(): ActionGroup? = null

        override fun getPreferredFocusableComponent(): JComponent? = null
    }

    class ZendeNoSessionTab(session: com.zendeno.integrations.idea.ProfilerSession) : ZendeNoTabPlaceholder() {
        /**
         * Named session, but it holds the FrontendPanel built for the outer profiler session.
         */
        val session = FrontendPanel(session)

        override fun dispose() {
            // Disposing the tab disposes its frontend panel with it.
            session.dispose()
        }

        init {
            // Placing the panel at CENTER lets it fill the whole tab.
            layout = BorderLayout()
            add(this.session, BorderLayout.CENTER)
        }
    }
}
