/*
 * A Kryo field serializer that picks which fields to write from annotations and a protocol version
 * held in SerializerConfig. Setup runs at construction and again whenever Kryo rebuilds its cached
 * fields. Deserialized objects that implement PostProcessable are given a hook call once their
 * fields are read.
 */
package com.zendeno.integrations.dispatch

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

/**
 * A [FieldSerializer] that processes [Serialize], [DefaultValue] and [ClassDescField] annotations. The class
 * being serialized needs to be marked with [Serialize].
 */
open class AnnotatedFieldSerializer<T>(kryo: Kryo, type: Class<*>, val serializerConfig: SerializerConfig) :
    FieldSerializer<T>(kryo, type) {
    /**
     * This initializer runs only after the FieldSerializer constructor has returned, so during
     * that constructor's call to rebuildCachedFields this field still reads false.
     */
    private val processAnnotations = true

    init {
        // Any type without a Serialize annotation is rejected with NotSerializableException before
        // any of its fields are configured.
        if (getType().annotations.none { it.annotationClass == Serialize::class }) {
            throw NotSerializableException("only classes marked with ${Serialize::class.java.name} can be used: ${getType().name}")
        }
        // This explicit call is needed because the call from the superclass constructor was
        // skipped by the guard, when serializerConfig was not yet set.
        configureFields()
    }

    final override fun getType(): Class<*> = super.getType()

    override fun rebuildCachedFields() {
        super.rebuildCachedFields()

        // fails without the guard because this method is invoked before the this instance is initialized
        if (processAnnotations) {
            configureFields()
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        val t: T = super.read(kryo, input, type) as T

        if (t is PostProcessable) {
            // Runs after all fields have been populated by the superclass read, so the object can
            // finish its own setup.
            t.postProcessCreation()
        }
        return t
    }

    private fun configureFields() {
        fields
            .forEach { cf ->
                val field = cf.field
                when {
                    // A field tagged as a method or class descriptor is given the configured
                    // concrete class, with a null serializer.
                    field.annotations.any { it.annotationClass == MethodDescField::class } -> cf.setClass(serializerConfig.getMethodDescClass(), null)
                    field.annotations.any { it.annotationClass == ClassDescField::class } -> cf.setClass(serializerConfig.getClassDescClass(), null)
                }
                val forwardProtocol = field.annotations.find { it.annotationClass == Serialize::class } as? Serialize
                when {
                    // A field without a Serialize annotation is removed and never serialized.
                    forwardProtocol == null -> removeField(field.name)
                    // For example, a field marked Serialize(3) with protocolVersion 2 is newer
                    // than the configured protocol. It is dropped unless it also has a
                    // DefaultValue annotation. Fields whose value is at most protocolVersion keep
                    // the normal field serialization.
                    forwardProtocol.value > serializerConfig.protocolVersion ->
                        (field.annotations.find { it.annotationClass == DefaultValue::class } as? DefaultValue)
                        .let {
                            when {
                                it == null -> removeField(field.name)
                                // A custom serializer named in DefaultValue is created by
                                // reflection for the field's type. Otherwise a
                                // DefaultValueSerializer is built from the field type and the
                                // annotation's value.
                                it.customSerializer != NoSerializer::class ->
                                    cf.serializer = ReflectionSerializerFactory(it.customSerializer.java)
                                        .makeSerializer(kryo, field.type)
                                else ->
                                    cf.serializer =
                                        DefaultValueSerializer(field.type, it.value)
                            }
                        }
                }
            }
    }
}
