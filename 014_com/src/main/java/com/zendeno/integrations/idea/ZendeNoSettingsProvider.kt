/*
 * Application-level persistent settings component whose state is a ZendeNoState held in memory and
 * saved under the name ZendeNoPlugin in zendeno.xml. Callers obtain the single instance through
 * getInstance.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.zendeno.annotations.Instrumented

/**
 * Settings persist under this name in zendeno.xml.
 */
@State(name = "ZendeNoPlugin", storages = [Storage("zendeno.xml")])
@Instrumented
class ZendeNoSettingsProvider: PersistentStateComponent<ZendeNoState> {

    companion object {
        fun getInstance(): ZendeNoSettingsProvider {
            return ServiceManager.getService(ZendeNoSettingsProvider::class.java)
        }
    }

    private var zendeNoState = ZendeNoState()

    override fun getState() = zendeNoState

    /**
     * The platform passes the stored state here on load; the object is replaced rather than copied
     * field by field.
     */
    override fun loadState(state: ZendeNoState) { zendeNoState = state }
}
