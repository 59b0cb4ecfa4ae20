/*
 * Kryo serializer for File that stores only the path string, so a relative path comes back
 * relative. The overrides delegate to readFile and writeFile.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.io.File

internal class FileSerializer : Serializer<File>(true, true) {
    fun readFile(kryo: Kryo, input: Input, type: Class<File>): File {
        return File(input.readString())
    }

    fun writeFile(kryo: Kryo, output: Output, value: File) {
        output.writeString(value.getPath())
    }

    override fun read(kryo: Kryo, input: Input, type: Class<File>): File {
        return readFile(kryo, input, type)
    }

    override fun write(kryo: Kryo, output: Output, value: File) {
        writeFile(kryo, output, value)
    }
}
