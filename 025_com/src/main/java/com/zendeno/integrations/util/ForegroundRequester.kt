/*
 * On macOS, asks the platform to bring this application to the front by reflectively invoking
 * requestForeground(false). The method and its receiver are looked up once and cached in two
 * fields, from java.awt.Desktop on Java 9 or later and from com.apple.eawt.Application otherwise.
 * Calls are synchronized, so lookup and caching happen together. Errors are printed, except a
 * missing method, which is printed only when a debug property is set.
 */
package com.zendeno.integrations.util

import com.zendeno.agent.a.EncodingUtil
import com.zendeno.integrations.agentpath.PathNormalizer
import java.awt.Desktop
import java.lang.reflect.Method

object ForegroundRequester {

    private var requestForegroundMethod: Method? = null

    private var appObject: Any? = null

    @Synchronized fun requestForeground() {
        if (!PathNormalizer.isMacOs) {
            return
        }

        try {
            // Lookup runs only while no method is cached, so if getMethod throws before the field
            // is set, the next call tries again.
            if (requestForegroundMethod == null) {
                if (EncodingUtil.isJava9OrLater()) {
                    requestForegroundMethod = Desktop::class.java.getMethod("requestForeground", Boolean::class.javaPrimitiveType)
                    appObject = Desktop.getDesktop()
                } else {
                    val appClass = Class.forName("com.apple.eawt.Application")
                    val requestForegroundMethod = appClass.getMethod("requestForeground", Boolean::class.javaPrimitiveType)
                    if (EncodingUtil.isJava9OrLater()) {
                        requestForegroundMethod.isAccessible = true
                    }
                    this.requestForegroundMethod = requestForegroundMethod

                    val getApplicationMethod = appClass.getMethod("getApplication")
                    if (EncodingUtil.isJava9OrLater()) {
                        getApplicationMethod.isAccessible = true
                    }
                    appObject = getApplicationMethod.invoke(null)
                }
            }
            // appObject is the Desktop or Application instance that matches the cached method.
            requestForegroundMethod?.invoke(appObject, false)
        } catch (e: NoSuchMethodException) {
            // A missing method on this runtime is expected and stays silent unless the
            // zendeno.debugMacActivation system property is true.
            if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
                e.printStackTrace()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }
}
