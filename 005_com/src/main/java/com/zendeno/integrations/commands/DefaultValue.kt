package com.zendeno.integrations.commands

import com.esotericsoftware.kryo.Serializer
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

/**
 * Specifies an explicit default value, given as a string, for a serialized field.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultValue(val value: String = "", val customSerializer: KClass<out Serializer<*>> = NoSerializer::class)
