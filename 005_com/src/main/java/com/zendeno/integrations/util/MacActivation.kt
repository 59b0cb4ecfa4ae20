/*
 * Asks macOS to bring this application to the front through reflection, so no Apple classes are
 * needed at compile time. The first call looks up the method and its receiver and caches them in
 * the two fields; later calls only invoke. The method is synchronized, so concurrent first callers
 * do not race on the cache. Off macOS it does nothing.
 */
package com.zendeno.integrations.util

import com.zendeno.agent.util.AnsiSupport
import com.zendeno.integrations.agent.InstallationLocator
import java.awt.Desktop
import java.lang.reflect.Method

object MacActivation {
    private var requestForegroundMethod: Method? = null
    private var appHandle: Any? = null

    @Synchronized
    fun requestForeground() {
        if (InstallationLocator.isMac()) {
            try {
                if (requestForegroundMethod == null) {
                    // On Java 9 or later the public Desktop API is used, with the Desktop instance
                    // as receiver; older runtimes use the Apple Application singleton.
                    if (AnsiSupport.isJava9OrLater()) {
                        requestForegroundMethod =
                            Desktop::class.java.getMethod(
                                "requestForeground",
                                Boolean::class.javaPrimitiveType
                            )
                        appHandle = Desktop.getDesktop()
                    } else {
                        val applicationClass = Class.forName("com.apple.eawt.Application")
                        requestForegroundMethod = applicationClass.getMethod(
                            "requestForeground", Boolean::class.javaPrimitiveType
                        ).apply {
                            if (AnsiSupport.isJava9OrLater()) {
                                isAccessible = true
                            }
                        }
                        val getApplicationMethod = applicationClass.getMethod("getApplication").apply {
                            if (AnsiSupport.isJava9OrLater()) {
                                isAccessible = true
                            }
                        }
                        // getApplication is static, so it is invoked with a null receiver.
                        appHandle = getApplicationMethod.invoke(null)
                    }
                }
                // false asks to raise the application without bringing every window forward. If
                // the method lookup threw earlier, nothing was cached and the next call tries the
                // lookup again.
                requestForegroundMethod?.invoke(
                    appHandle, false
                )
            } catch (e: NoSuchMethodException) {
                // A missing method is silent unless the system property
                // zendeno.debugMacActivation is "true".
                if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
                    e.printStackTrace()
                }
            } catch (t: Throwable) {
                // Any other failure, including an error raised inside the invoked method, is
                // printed and swallowed.
                t.printStackTrace()
            }
        }
    }
}
