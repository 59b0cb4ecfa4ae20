/*
 * Kryo serializer that writes a File as its path string and rebuilds it with File(path). Only the
 * path is sent, never the file's contents.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.io.File

class FileSerializer : Serializer<File>(true, true) {

    override fun read(kryo: Kryo, input: Input, type: Class<File>): File {
        return File(input.readString())
    }

    override fun write(kryo: Kryo, output: Output, value: File) {
        output.writeString(value.path)
    }
}
