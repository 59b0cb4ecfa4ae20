/*
 * Holds the settings for launching a local profiling session as a serializable command, and turns
 * them into the older ProfilingRequest form. Session fields go to AbstractProfilingCommand; launch
 * details are kept here, with nullable inputs replaced by empty values.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.ProfilingRequest
import java.io.File

/**
 * Request starting a local profiling session. Compare [ProfilingRequest].
 */
@Serialize
class ProfilingCommand @NoApiAvailable constructor(newWindow: Boolean,
                                                   sessionName: String,
                                                   sourcePath: Array<File>?,
                                                   classPath: Array<File>?,
                                                   bootclassPath: Array<File>?,
                                                   @Serialize val mainClassOrJar: String,
                                                   arguments: String?,
                                                   jvmArguments: String?,
                                                   @Serialize val workingDirectory: File?,
                                                   @Serialize val javaHome: File,
                                                   externalKey: String?) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    /**
     * A null boot class path becomes an empty array, so this field and toLegacyRequest never see
     * null.
     */
    @Serialize val bootclassPath = bootclassPath ?: emptyArray()
    /**
     * A null argument string becomes "", and jvmArguments below does the same.
     */
    @Serialize val arguments = arguments ?: ""
    @Serialize val jvmArguments = jvmArguments ?: ""

    /**
     * Serializer constructor whose nulls become empty values through the field initializers.
     */
    @UtilityConstructor
    private constructor() : this(false, "", null, null, null, "", null, null, null, File(""), null)

    /**
     * Copies every field into a ProfilingRequest and sets its id to sessionId, so the legacy
     * request keeps this session's identity.
     */
    override fun toLegacyRequest() = ProfilingRequest(isNewWindow, sessionName, sourcePath, classPath,
            bootclassPath, mainClassOrJar, arguments, jvmArguments, workingDirectory, javaHome, externalKey).apply { id = sessionId }

}
