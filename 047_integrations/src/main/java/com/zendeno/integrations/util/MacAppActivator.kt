/*
 * On macOS, brings the application to the front by reflectively calling a
 * requestForeground(boolean) method, which is looked up once and cached with its receiver. Newer
 * runtimes resolve it on java.awt.Desktop; older ones use Apple's Application singleton.
 */
package com.zendeno.integrations.util

import com.welneria.framework.listener.JavaRuntime
import com.zendeno.integrations.Diagnostics
import java.awt.Desktop
import java.lang.reflect.Method

object MacAppActivator {
	private var foregroundMethod: Method? = null
	private var appInstance: Any? = null

	/**
	 * Synchronized so that concurrent callers cannot race on the lazy lookup or the cached method
	 * and receiver.
	 */
	@Synchronized
	fun activate() {
		if (!Diagnostics.isMacOs()) {
			return
		}
		try {
			if (foregroundMethod == null) {
				if (JavaRuntime.isJava9OrLater()) {
					foregroundMethod = Desktop::class.java.getMethod("requestForeground", Boolean::class.javaPrimitiveType)
					appInstance = Desktop.getDesktop()
				} else {
					// Older runtimes only offer foreground activation through Apple's own extension class
					val applicationClass = Class.forName("com.apple.eawt.Application")
					val requestMethodCopy = applicationClass.getMethod("requestForeground", Boolean::class.javaPrimitiveType)
					if (JavaRuntime.isJava9OrLater()) {
						requestMethodCopy.setAccessible(true)
					}
					foregroundMethod = requestMethodCopy

					val getMethodCopy = applicationClass.getMethod("getApplication")
					if (JavaRuntime.isJava9OrLater()) {
						getMethodCopy.setAccessible(true)
					}
					appInstance = getMethodCopy.invoke(null)
				}
			}
			foregroundMethod?.invoke(appInstance, false)
		} catch (e: NoSuchMethodException) {
			if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
				e.printStackTrace()
			}
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}
}
