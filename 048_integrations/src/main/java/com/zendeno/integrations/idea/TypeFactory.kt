/*
 * Registers SnapshotFileType for the jps, hprof and phd extensions with a separate instance for
 * each, and EditorProvider's type check accepts all three.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.fileTypes.FileTypeConsumer
import com.intellij.openapi.fileTypes.FileTypeFactory
import com.zendeno.annotations.PluginComponent

@PluginComponent
class TypeFactory : FileTypeFactory() {

    override fun createFileTypes(consumer: FileTypeConsumer) {
        consumer.consume(SnapshotFileType(), "jps")
        consumer.consume(SnapshotFileType(), "hprof")
        consumer.consume(SnapshotFileType(), "phd")
    }

}
