/*
 * Maps the jps, hprof and phd extensions to ZendeNoFileType when the IDE asks this factory for its
 * file types.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.fileTypes.FileTypeConsumer
import com.intellij.openapi.fileTypes.FileTypeFactory
import com.zendeno.annotations.Instrumented

@Instrumented
class TypeFactory : FileTypeFactory() {
    override fun createFileTypes(consumer: FileTypeConsumer) {
        // The three extensions each get their own ZendeNoFileType instance.
        consumer.consume(ZendeNoFileType(), "jps")
        consumer.consume(ZendeNoFileType(), "hprof")
        consumer.consume(ZendeNoFileType(), "phd")
    }
}
