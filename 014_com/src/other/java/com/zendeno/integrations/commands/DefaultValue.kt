/*
 * Runtime field annotation holding a default string and a Kryo serializer class, which is
 * NoSerializer unless set.
 */
package com.zendeno.integrations.commands

import com.esotericsoftware.kryo.Serializer
import kotlin.reflect.KClass

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultValue(val value: String = "", val customSerializer: KClass<out Serializer<*>> = NoSerializer::class)
