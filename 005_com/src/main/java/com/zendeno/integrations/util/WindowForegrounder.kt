/*
 * On macOS, asks the platform through reflection to bring this application to the front; on other
 * platforms the call does nothing. The first call looks up a requestForeground method and the
 * object to invoke it on, and later calls reuse both. The method is synchronized, so the cached
 * fields are not filled by two threads at once.
 */
package com.zendeno.integrations.util

import com.zendeno.agent.util.OsChecks
import com.zendeno.integrations.platform.Platform
import java.awt.Desktop
import java.lang.reflect.Method

object WindowForegrounder {
    /**
     * If a lookup throws before this is assigned, it stays null and the next call retries the
     * lookup.
     */
    private var requestMethod: Method? = null
    private var applicationInstance: Any? = null
    /**
     * Read once, when the object is initialised; a JetBrains runtime takes the legacy Application
     * path even on Java 9 or later.
     */
    private val isJetBrains = System.getProperty("java.vendor").toLowerCase().contains("jetbrains")

    @Synchronized
    fun requestForeground() {
        if (Platform.isMac()) {
            try {
                if (requestMethod == null) {
                    // Java 9 or later runtimes from vendors other than JetBrains use the public
                    // java.awt.Desktop API; all others use the legacy com.apple.eawt.Application
                    // class.
                    if (OsChecks.isJava9OrLater() && !isJetBrains) {
                        requestMethod = Desktop::class.java.getMethod(
                            "requestForeground",
                            Boolean::class.javaPrimitiveType
                        )
                        applicationInstance = Desktop.getDesktop()
                    } else {
                        val applicationClass = Class.forName("com.apple.eawt.Application")
                        requestMethod = applicationClass.getMethod(
                            "requestForeground",
                            Boolean::class.javaPrimitiveType
                        )
                        if (requestMethod != null && OsChecks.isJava9OrLater()) {
                            // On Java 9 or later, the legacy methods are made accessible before
                            // they are invoked.
                            requestMethod!!.isAccessible = true
                        }
                        val getApplication = applicationClass.getMethod("getApplication")
                        if (getApplication != null && OsChecks.isJava9OrLater()) {
                            getApplication.isAccessible = true
                        }
                        // getApplication is invoked with a null receiver, so it is called as a
                        // static method.
                        applicationInstance = getApplication.invoke(null)
                    }
                }
                // Passes false for the boolean parameter, with either the Desktop instance or the
                // legacy Application object as the receiver.
                requestMethod?.invoke(applicationInstance, false)
            } catch (e: NoSuchMethodException) {
                // A missing method is expected on some runtimes, so its trace prints only when
                // zendeno.debugMacActivation is set.
                if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
                    e.printStackTrace()
                }
            } catch (t: Throwable) {
                // Any other failure, such as a missing legacy class, is always printed.
                t.printStackTrace()
            }
        }
    }
}
