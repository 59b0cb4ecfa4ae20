/*
 * Holds a replaceable predicate that by default loads a native library for the configured IDE
 * file. Java sees it on class FeatureFlagHolder.
 */
@file:JvmName("FeatureFlagHolder")

package com.zendeno.integrations.serialization

import com.zendeno.integrations.dialogs.IntegrationSettings
import com.zendeno.integrations.util.NativeWindows

var predicate : () -> Boolean = { NativeWindows.loadLibrary(IntegrationSettings.getIdeFile()) }
