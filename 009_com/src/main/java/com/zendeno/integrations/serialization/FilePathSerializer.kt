/*
 * Persists a FilePath through Kryo as only its path string, and rebuilds it on read by passing
 * that string to the FilePath constructor.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.FilePath

class FilePathSerializer : Serializer<FilePath>(true, true) {

    override fun write(kryo: Kryo, output: Output, filePath: FilePath) {
        output.writeString(filePath.path)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<FilePath>): FilePath {
        // Read mirrors write exactly: one string, nothing else.
        return FilePath(input.readString())
    }
}
