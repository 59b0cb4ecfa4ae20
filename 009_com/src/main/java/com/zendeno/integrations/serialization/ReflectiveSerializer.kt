/*
 * A Kryo field serializer that rejects types lacking the kotlinx Serializable annotation and tunes
 * each cached field to the version in versionInfo. configureFields runs once after construction
 * and again after every later rebuild of the cached fields. read lets PostProcessable objects
 * finish setting up once their fields are filled.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.zendeno.integrations.commands.ClassDescField
import com.zendeno.integrations.commands.DefaultValue
import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.PostProcessable
import com.zendeno.integrations.commands.Serialize
import kotlinx.serialization.Serializable
import java.io.NotSerializableException

/**
 * Field serializer for classes marked with [Serializable].
 *
 * It uses the version information of a [SerializationContext] to decide which fields are serialized
 * and which ones are replaced by their default values.
 */
open class ReflectiveSerializer<T> (kryo: Kryo, type: Class<*>, val versionInfo: SerializationContext): FieldSerializer<T>(kryo, type) {
    // still false while the super constructor builds the cached fields
    private val initialized: Boolean

    init {
        // This runs after the super constructor. Its rebuildCachedFields call saw initialized as
        // false, so configureFields was skipped while versionInfo was not yet assigned.
        initialized = true

        if (getType().annotations.none { it.annotationClass == Serializable::class })
            throw NotSerializableException("only classes marked with ${Serializable::class.java.name} can be used: ${getType().name}")

        configureFields()
    }

    final override fun getType(): Class<*> = super.getType()

    override fun rebuildCachedFields() {
        super.rebuildCachedFields()
        // The rebuilt fields need the version rules applied again.
        if (initialized)
            configureFields()
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        val obj = super.read(kryo, input, type)
        if (obj is PostProcessable)
            // This is called only after all fields are read, so the hook sees a filled object.
            obj.postProcessCreation()
        return obj
    }

    private fun configureFields() {
        for (field in fields) {
            val reflectField = field.field

            if (reflectField.annotations.any { it.annotationClass == MethodDescField::class })
                field.setClass(versionInfo.methodDescType, null)
            else if (reflectField.annotations.any { it.annotationClass == ClassDescField::class })
                field.setClass(versionInfo.classDescType, null)

            // Fields without Serialize are never written. Example: with context version 2, a field
            // marked Serialize(3) is dropped, or, if it has DefaultValue, it is given a
            // DefaultValueSerializer built from that value.
            val s = reflectField.annotations.firstOrNull { it.annotationClass == Serialize::class } as? Serialize
            if (s == null) {
                removeField(reflectField.name)
                continue
            }
            if (s.value > versionInfo.version) {
                val dv = reflectField.annotations.firstOrNull { it.annotationClass == DefaultValue::class } as? DefaultValue
                if (dv == null) {
                    removeField(reflectField.name)
                } else {
                    field.setSerializer(DefaultValueSerializer(reflectField.type, dv.value))
                }
            }
        }
    }
}
