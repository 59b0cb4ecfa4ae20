/*
 * A Kryo field serializer for classes marked with Serialize that writes only fields that
 * themselves carry Serialize. Fields whose Serialize value is above settings.protocolVersion are
 * either dropped or written through a DefaultValue serializer. Fields marked MethodDescField or
 * ClassDescField are bound to concrete classes from settings. Objects read back that are
 * PostProcessable get postProcessCreation after all their fields are filled.
 */
package com.zendeno.integrations.ide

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

open class AnnotatedFieldSerializer<T>(kryo: Kryo, type: Class<*>, val settings: SerializerConfig) :
    FieldSerializer<T>(kryo, type) {
    /**
     * If the superclass constructor calls rebuildCachedFields, this field still reads false
     * because it has not been assigned yet, so configureFields waits until init can use settings.
     */
    private val initialized: Boolean

    init {
        initialized = true
        if (!type.annotations.any { it.annotationClass == Serialize::class }) {
            // The check happens in the constructor, so building a serializer for an unmarked class
            // fails at once.
            throw NotSerializableException("only classes marked with ${Serialize::class.java.name} can be used: ${type.name}")
        }
        configureFields()
    }

    final override fun getType(): Class<*> {
        return super.getType()
    }
    
    override fun rebuildCachedFields() {
        super.rebuildCachedFields()
        if (initialized) {
            configureFields()
        }
    }
    
    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        val o = super.read(kryo, input, type)
        if (o is PostProcessable) {
            // Runs after super.read has filled all fields, so the hook sees the complete object.
            o.postProcessCreation()        }
        return o
    }

    private fun configureFields() {
        fields.forEach { cachedField ->
            val javaField = cachedField.getField()
            if (javaField.annotations.any { it.annotationClass == MethodDescField::class }) {
                cachedField.setClass(settings.methodDescClass, null)
            } else if (javaField.annotations.any { it.annotationClass == ClassDescField::class }) {
                cachedField.setClass(settings.classDescClass, null)
            }
            // Without Serialize the field is removed. A field with Serialize(3) under
            // protocolVersion 2 needs DefaultValue: without it the field is removed, with a custom
            // serializer that serializer is built by reflection, and otherwise a constant
            // serializer using value.value is set.
            val serialize = javaField.getAnnotation(Serialize::class.java)
            if (serialize == null) removeField(javaField.name)
            else if (serialize.value > settings.protocolVersion) {
                val value = javaField.getAnnotation(DefaultValue::class.java)
                if (value == null) removeField(javaField.name)
                else if (value.customSerializer != NoSerializer::class) {
                    cachedField.setSerializer(ReflectionSerializerFactory(value.customSerializer.java).makeSerializer(kryo, javaField.type))
                } else {
                    cachedField.setSerializer(ConstantSerializer(javaField.type, value.value))
                }
            }
        }
    }
}
