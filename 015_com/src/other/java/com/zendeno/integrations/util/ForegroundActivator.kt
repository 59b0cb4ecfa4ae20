/*
 * Brings the application to the foreground on macOS by calling a requestForeground(boolean) method
 * through reflection. The Method and its receiver are looked up on the first call and cached in
 * two fields, which are read and written only inside the synchronized method.
 */
package com.zendeno.integrations.util

import com.zendeno.agent.util.AgentPlatform
import com.zendeno.integrations.platform.Platform
import java.awt.Desktop
import java.lang.reflect.Method

object ForegroundActivator {

  private var requestForegroundMethod: Method? = null // Guarded by the ForegroundActivator instance
  private var appInstance: Any? = null // Guarded by the ForegroundActivator instance
  private val isJetBrainsJvm = System.getProperty("java.vendor").toLowerCase().contains("jetbrains")

  /**
   * Brings this application to the foreground on macOS.
   */
  @Synchronized
  fun requestForeground() {
    if (Platform.isMac()) {
      try {
        if (requestForegroundMethod == null) {
          // Java 9+ JVMs from vendors other than JetBrains use java.awt.Desktop. Older JVMs, and
          // JetBrains JVMs, go through the Apple Application class, which is fetched reflectively.
          if (AgentPlatform.isJava9OrLater() && !isJetBrainsJvm) {
            requestForegroundMethod = Desktop::class.java.getMethod("requestForeground", Boolean::class.java)
            appInstance = Desktop.getDesktop()
          } else {
            val applicationClass = Class.forName("com.apple.eawt.Application")
            requestForegroundMethod = applicationClass.getMethod("requestForeground", Boolean::class.java)?.apply {
              if (AgentPlatform.isJava9OrLater()) {
                // Needed on Java 9+ to call into the com.apple.eawt package through reflection.
                isAccessible = true
              }
            }
            val methodGetApplication = applicationClass.getMethod("getApplication")?.apply {
              if (AgentPlatform.isJava9OrLater()) {
                isAccessible = true
              }
            }
            appInstance = methodGetApplication?.invoke(null)
          }
        }
        // With false, java.awt.Desktop brings forward only the foremost window instead of all of
        // them. If a lookup threw, the method field stays null, so the lookup is tried again on
        // the next call.
        requestForegroundMethod?.invoke(appInstance, false)
      } catch (e: NoSuchMethodException) {
        // A missing method is expected on some JVMs, so its stack trace prints only when the
        // zendeno.debugMacActivation system property is true.
        if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
          e.printStackTrace()
        }
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
      }
    }
  }
}
