/*
 * Shared plugin icons, each loaded once through IconLoader from a classpath resource path when
 * these top-level properties are first initialized.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

val zendeno16: Icon = IconLoader.getIcon("/icons/zendeno_16.png")

val zendeno13: Icon = IconLoader.getIcon("/icons/zendeno_13.png")

val zendeno18: Icon = IconLoader.getIcon("/icons/zendeno_18.png")

val attach18: Icon = IconLoader.getIcon("/icons/attach_18.png")

val cpu16: Icon = IconLoader.getIcon("/icons/cpu_16.png")

val memory16: Icon = IconLoader.getIcon("/icons/memory_16.png")

val probes16: Icon = IconLoader.getIcon("/icons/probes_16.png")
