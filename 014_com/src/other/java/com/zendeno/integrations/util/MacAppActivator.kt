/*
 * Asks macOS to bring the application to the front and does nothing on other systems. The
 * reflective method and its receiver are looked up once under the object's lock: from Desktop on
 * Java 9 or later, otherwise from the Apple application class. A missing method is printed only
 * when the zendeno.debugMacActivation system property is true. Other failures are always printed.
 */
package com.zendeno.integrations.util

import com.zendeno.agent.util.FileContentReader
import com.zendeno.integrations.dialogs.IntegrationSettings
import java.lang.reflect.Method

object MacAppActivator {
  private var requestForegroundMethod: Method? = null
  private var appInstance: Any? = null

  @Synchronized
  fun bringToForeground() {
    if (!IntegrationSettings.isMacOS()) return
    try {
      if (requestForegroundMethod == null) {
        if (FileContentReader.isJava9OrLater()) {
          requestForegroundMethod = java.awt.Desktop::class.java.getMethod(
            "requestForeground",
            Boolean::class.javaPrimitiveType
          )
          appInstance = java.awt.Desktop.getDesktop()
        } else {
          val macAppClass = Class.forName("com.apple.eawt.Application")
          requestForegroundMethod = macAppClass.getMethod(
            "requestForeground",
            Boolean::class.javaPrimitiveType
          )
          val getApp = macAppClass.getMethod("getApplication")
          appInstance = getApp.invoke(null)
        }
      }
      val method = requestForegroundMethod ?: return
      // The false argument asks for the app to come forward without raising all of its windows.
      method.invoke(appInstance, false)
    } catch (e: NoSuchMethodException) {
      if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
        e.printStackTrace()
      }
    } catch (e: Throwable) {
      e.printStackTrace()
    }
  }
}
