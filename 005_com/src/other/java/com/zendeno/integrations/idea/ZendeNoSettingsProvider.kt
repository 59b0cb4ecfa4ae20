/*
 * Holds the plugin's persisted settings as a ZendeNoState that the IDE saves and restores.
 * getState returns the live object, so changes made to it are what get saved. loadState swaps in
 * the object the IDE read.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.zendeno.annotations.Marker

/**
 * Settings persist under "ZendeNoPlugin" in zendeno.xml.
 */
@State(name = "ZendeNoPlugin", storages = [Storage("zendeno.xml")])
@Marker
class ZendeNoSettingsProvider : PersistentStateComponent<ZendeNoState> {

    /**
     * Default state, used until the IDE calls loadState.
     */
    private var settings = ZendeNoState()

    override fun getState() = settings

    override fun loadState(state: ZendeNoState) {
        settings = state
    }

    companion object {

        /**
         * Looked up from the service manager on each access.
         */
        val instance: ZendeNoSettingsProvider
            get() = ServiceManager.getService(ZendeNoSettingsProvider::class.java)

    }

}
