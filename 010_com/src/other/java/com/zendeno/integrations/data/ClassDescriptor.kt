/*
 * Holds a serializable record of a class's id, name and lambda layout, with short wire names and
 * protobuf numbers 1 to 4. Serialization goes through ClassDescriptorSerializer, and the generated
 * serializer is kept alongside it.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.KeepGeneratedSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@KeepGeneratedSerializer
@Serializable(ClassDescriptorSerializer::class)
class ClassDescriptor(
    @Serialize
    @ProtoNumber(1)
    override val id: Long,
    @Serialize
    @ProtoNumber(2)
    @SerialName("n")
    val name: String,
    @Serialize
    @ProtoNumber(3)
    @SerialName("ls")
    val lambdaStart: Int,
    @Serialize(2)
    @ProtoNumber(4)
    @SerialName("lc")
    val lambdaContiguous: Boolean,
) : IdObject() {

    /**
     * No-argument constructor fills in defaults: id 0, lambdaStart 0 and lambdaContiguous true.
     */
    private constructor() : this(0L, "", 0, true)

    override fun toString(): String {
        return "ClassDescriptor(id='$id', name='$name')"
    }

    companion object {

        /**
         * Hands out the custom ClassDescriptorSerializer rather than the plugin-generated one.
         */
        @Suppress("unused")
        fun serializer(): KSerializer<ClassDescriptor> = ClassDescriptorSerializer

        /**
         * Shared placeholder whose lambdaStart is -1, unlike the 0 the private constructor uses.
         */
        val UNKNOWN = ClassDescriptor(0L, "unknown", -1, true)
    }
}
