/*
 * Kryo field serializer for classes marked with Serialize. It trims and retypes the cached fields
 * by annotation and protocol version. The constructor rejects unmarked types and then walks the
 * cached fields in initMethodDescClass. rebuildCachedFields repeats that walk whenever the field
 * cache is rebuilt after construction. Each read ends with a post-creation hook for objects that
 * are PostProcessable.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.factories.ReflectionSerializerFactory
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.zendeno.integrations.commands.ClassDescField
import com.zendeno.integrations.commands.DefaultValue
import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.NoSerializer
import com.zendeno.integrations.commands.PostProcessable
import com.zendeno.integrations.commands.Serialize
import java.io.NotSerializableException

internal open class AnnotatedFieldSerializer<T>(kryo: Kryo, type: Class<*>, val serializerConfig: SerializerConfig) :
        FieldSerializer<T>(kryo, type) {
    // false while the FieldSerializer constructor builds the cached fields; init handles them afterwards
    private val initialized = true

    init {
        if (!type.annotations.any { it.annotationClass.java == Serialize::class.java }) {
            throw NotSerializableException("only classes marked with " + Serialize::class.java.name + " can be used: " + type.name)
        }
        initMethodDescClass()
    }

    final override fun getType(): Class<*> {
        return super.getType()
    }

    override fun rebuildCachedFields() {
        super.rebuildCachedFields()
        if (initialized) {
            initMethodDescClass()
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        val obj = super.read(kryo, input, type)
        // The hook runs only after every field has been filled, so it can derive state from them.
        if (obj is PostProcessable) {
            obj.postProcessCreation()
        }
        return obj
    }

    private fun initMethodDescClass() {
        fields.forEach {
            val field = it.field
            if (field.annotations.any { it.annotationClass.java == MethodDescField::class.java }) {
                // Giving the field a concrete configured class lets Kryo skip writing a class tag
                // for it. The null serializer leaves Kryo to choose the default one for that
                // class.
                it.setClass(serializerConfig.methodDescClass, null)
            } else if (field.annotations.any { it.annotationClass.java == ClassDescField::class.java }) {
                it.setClass(serializerConfig.classDescClass, null)
            }
            val serialize = field.annotations.find { it.annotationClass.java == Serialize::class.java } as? Serialize
            if (serialize == null) {
                // A field without Serialize is neither written nor read.
                removeField(field.name)
            } else if (serialize.value > serializerConfig.protocolVersion) {
                val defaultValue = field.annotations.find { it.annotationClass.java == DefaultValue::class.java } as? DefaultValue
                if (defaultValue == null) {
                    removeField(field.name)
                } else {
                    if (defaultValue.customSerializer != NoSerializer::class) {
                        it.serializer = ReflectionSerializerFactory(defaultValue.customSerializer.java).makeSerializer(kryo, field.type)
                    } else {
                        // DefaultValueSerializer writes no bytes and returns the annotation's
                        // value on read, so the field takes no space in the stream.
                        it.serializer = DefaultValueSerializer(field.type, defaultValue.value)
                    }
                }
            }
        }
    }
}
