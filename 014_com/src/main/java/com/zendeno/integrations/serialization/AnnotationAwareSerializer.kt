/*
 * Kryo field serializer that accepts only classes annotated with Serialize and shapes its field
 * list from field annotations. Construction first checks the class annotation and then applies the
 * field rules. Each later rebuildCachedFields applies them again. serializerConfig supplies the
 * protocol version that decides which fields are sent, and the classes fixed for MethodDescField
 * and ClassDescField fields. Reading a PostProcessable runs its postProcessCreation hook once all
 * fields are filled.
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

open class AnnotationAwareSerializer<T>(kryo: Kryo, type : Class<*>, val serializerConfig: SerializerConfig) :
    FieldSerializer<T>(kryo, type) {

    /**
     * Being final, the call to getType from init cannot reach a subclass override whose own state
     * is not yet initialised.
     */
    final override fun getType(): Class<*> {
        return super.getType()
    }

    // Still false while the super constructor rebuilds the cached fields
    private val processAnnotations = true

    /**
     * Construction fails with NotSerializableException when the class lacks the Serialize
     * annotation.
     */
    init {
        @Suppress("DEPRECATION")
        if (getType().annotations.none { it.annotationClass == Serialize::class }) {
            throw NotSerializableException("only classes marked with ${Serialize::class.java.name} can be used: ${getType().name}")
        }
        // Applied explicitly here because the rebuild run by the super constructor skipped it.
        applyFieldAnnotations()
    }

    /**
     * The super rebuild recreates the field list from the class, so the annotation rules must be
     * applied again or removed fields would reappear.
     */
    override fun rebuildCachedFields() {
        super.rebuildCachedFields()
        if (processAnnotations) {
            applyFieldAnnotations()
        }
    }

    @Suppress("NestedLambdaShadowedImplicitParameter", "UNCHECKED_CAST")
    override fun read(kryo: Kryo, input: Input, type: Class<T>): T? {
        val o = super.read(kryo, input, type)
        if (o is PostProcessable) {
            o.postProcessCreation()
        }
        return o
    }

    private fun applyFieldAnnotations() {
        getFields().forEach { field ->
            val jfield = field.field
            @Suppress("DEPRECATION")
            if (jfield.annotations.any { it.annotationClass == MethodDescField::class }) {
                // MethodDescField takes precedence over ClassDescField. Fixing the concrete class
                // means Kryo does not write the class for these fields.
                field.setClass(serializerConfig.methodDescClass, null)
            } else if (jfield.annotations.any { it.annotationClass == ClassDescField::class }) {
                field.setClass(serializerConfig.classDescClass, null)
            }
            @Suppress("DEPRECATION") val serialize = jfield.annotations.firstOrNull { it.annotationClass == Serialize::class } as Serialize?
            if (serialize == null) {
                // Fields without Serialize are dropped and are never written or read.
                removeField(jfield.name)
            } else if (serialize.value > serializerConfig.protocolVersion) {
                // Fields newer than the negotiated protocol fall back to their default value
                @Suppress("DEPRECATION") val defaultValue = jfield.annotations.firstOrNull { it.annotationClass == DefaultValue::class } as DefaultValue?
                if (defaultValue == null) {
                    removeField(jfield.name)
                } else if (defaultValue.customSerializer != NoSerializer::class) {
                    // The custom serializer class is instantiated reflectively for the field's
                    // declared type.
                    field.setSerializer(ReflectionSerializerFactory(defaultValue.customSerializer.java).makeSerializer(kryo, jfield.type))
                } else {
                    // Example: a field marked Serialize(5) while protocolVersion is 4 writes
                    // nothing and reads back its parsed DefaultValue string.
                    field.setSerializer(DefaultValueSerializer(jfield.type, defaultValue.value))
                }
            }
        }
    }
}
