/*
 * Sends a File as its path string and rebuilds it with File(path) on read, so no contents or
 * metadata travel.
 */
package com.zendeno.integrations.dispatch

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

import java.io.File

internal class FileSerializer : Serializer<File>(true, true) {
    override fun write(kryo: Kryo, output: Output, value: File) {
        output.writeString(value.path)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<File>) = File(input.readString())

}
