/*
 * Encodes a File as its path string and rebuilds it from that string, so only the path, not
 * contents or attributes, crosses the stream.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.io.File

class FileSerializer : Serializer<File>(true, true) {
    fun readFile(kryo: Kryo, input: Input, type: Class<File>): File {
        // A relative path is read back as given, resolved against the reader's working directory.
        return File(input.readString())
    }

    fun writeFile(kryo: Kryo, output: Output, file: File) {
        output.writeString(file.path)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<File>): File? {
        return readFile(kryo, input, type)
    }

    override fun write(kryo: Kryo, output: Output, value: File) {
        writeFile(kryo, output, value)
    }
}
