/*
 * Registers ZendeNoFileType for the jps, hprof and phd extensions, so the IDE treats such files as
 * that type.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.fileTypes.FileTypeConsumer
import com.intellij.openapi.fileTypes.FileTypeFactory
import com.zendeno.annotations.IntegrationTag

@IntegrationTag
class TypeFactory : FileTypeFactory()
{
    override fun createFileTypes(consumer: FileTypeConsumer)
    {
        // A fresh ZendeNoFileType instance is passed for each extension.
        consumer.consume(ZendeNoFileType(), "jps")
        consumer.consume(ZendeNoFileType(), "hprof")
        consumer.consume(ZendeNoFileType(), "phd")
    }
}
