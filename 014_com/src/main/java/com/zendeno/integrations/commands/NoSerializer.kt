/*
 * Abstract Kryo serializer for Any that declares no read or write logic.
 */
package com.zendeno.integrations.commands

import com.esotericsoftware.kryo.Serializer

abstract class NoSerializer : Serializer<Any>()
