/*
 * Builds a Kryo field serializer that accepts only types annotated with kotlinx Serializable and
 * keeps only the fields marked with Serialize, adjusted to the version reported by versionSource.
 * The constructor rejects unmarked types and then configures the cached fields. Kryo repeats that
 * configuration whenever it rebuilds those fields, but only after this subclass is initialised.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.zendeno.integrations.commands.ClassDescField
import com.zendeno.integrations.commands.DefaultValue
import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.Serialize
import java.io.NotSerializableException
import kotlinx.serialization.Serializable

internal open class AnnotatedFieldSerializer<T>(kryo: Kryo, type: Class<*>, val versionSource: VersionInfo) : FieldSerializer<T>(kryo, type) {
    // Still false while the superclass constructor rebuilds the cached fields
    private val ready: Boolean = true

    init {
        // Annotation classes are compared exactly, and a type without Serializable fails here
        // before any field is configured.
        if (type.annotations.none { annotation -> annotation.annotationClass == Serializable::class }) {
            throw NotSerializableException("only classes marked with ${Serializable::class.java.name} can be used: ${type.name}")
        }

        // This runs after the superclass constructor, whose own rebuild skipped configuration
        // because ready was still false.
        configureFields()
    }

    final override fun getType(): Class<*> = super.getType()

    override fun rebuildCachedFields() {
        super.rebuildCachedFields()

        if (ready) {
            configureFields()
        }
    }

    private fun configureFields() {
        fields.forEach { field ->
            val javaField = field.field
            // Description fields get their concrete class from versionSource, and MethodDescField
            // takes precedence when both annotations are present.
            if (javaField.annotations.any { annotation -> annotation.annotationClass == MethodDescField::class }) {
                field.setClass(versionSource.methodDescType, null)
            } else if (javaField.annotations.any { annotation -> annotation.annotationClass == ClassDescField::class }) {
                field.setClass(versionSource.classDescType, null)
            }

            val annotatedSerialize = javaField.annotations.firstOrNull { annotation -> annotation.annotationClass == Serialize::class } as? Serialize
            // A field without Serialize is never serialized. For example, with currentVersion 2, a
            // field marked Serialize(3) is dropped unless DefaultValue supplies a value, while a
            // field marked Serialize(2) or lower is kept unchanged.
            if (annotatedSerialize == null) {
                removeField(javaField.name)
            } else if (annotatedSerialize.value > versionSource.currentVersion) {
                val defaultValue = javaField.annotations.firstOrNull { annotation -> annotation.annotationClass == DefaultValue::class } as? DefaultValue
                if (defaultValue == null) {
                    removeField(javaField.name)
                } else {
                    // The replacement serializer receives the field's declared type and the
                    // annotation's value.
                    field.serializer = DefaultValueSerializer(javaField.type, defaultValue.value)
                }
            }
        }
    }
}
