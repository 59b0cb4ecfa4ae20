/*
 * Derives a JVM home directory from an IDE SDK and checks it with ZendeNoLocator. getPath falls
 * back to an empty string when there is no directory.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.openapi.projectRoots.JavaSdkType
import com.intellij.openapi.projectRoots.Sdk
import com.zendeno.integrations.util.ZendeNoLocator
import java.io.File

class SdkJvmInstall(sdk: Sdk?) : JvmLocationBase() {
    /**
     * Null for a null or non-Java SDK; otherwise it is the parent directory of the SDK's bin path.
     */
    private val binDirectory = if (sdk != null && sdk.sdkType is JavaSdkType)
        File((sdk.sdkType as JavaSdkType).getBinPath(sdk)).parent else null

    override fun getLocation() = binDirectory

    override fun isValid() = ZendeNoLocator.isValidJavaHome(getLocation())

    override fun getPath() = getLocation() ?: ""
}
