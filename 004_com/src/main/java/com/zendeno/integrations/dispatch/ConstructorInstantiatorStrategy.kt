/*
 * Supplies Kryo with instantiators that build every object by calling its type's no-argument
 * constructor. The constructor is looked up once per type in newInstantiatorOf, then invoked on
 * each newInstance call. Failures at either stage surface as KryoException naming the class.
 */
package com.zendeno.integrations.dispatch

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.util.Util

import java.lang.reflect.Constructor

import org.objenesis.instantiator.ObjectInstantiator
import org.objenesis.strategy.InstantiatorStrategy

/**
 * An instantiator strategy that uses constructors.
 *
 */
internal class ConstructorInstantiatorStrategy : InstantiatorStrategy {
    override fun <T: Any?> newInstantiatorOf(type: Class<T>): ObjectInstantiator<T> {
        try {
            // The public constructor is tried first. Only if that lookup throws is a declared one
            // of any visibility used, made accessible so private no-arg constructors still work.
            val constructor = try {
                type.getConstructor()
            } catch (e: Exception) {
                type.getDeclaredConstructor().apply { isAccessible = true }
            }
            return ConstructorInstantiator(constructor, type)
        } catch (e: Exception) {
            // A type with no no-arg constructor at all fails here, at lookup time, rather than
            // later on first use.
            throw KryoException("Error constructing instance of class: " + Util.className(type), e)
        }
    }

    private class ConstructorInstantiator<T>(private val constructor: Constructor<T>, private val type: Class<T>) : ObjectInstantiator<T> {

        override fun newInstance(): T {
            try {
                return constructor.newInstance()
            } catch (e: Exception) {
                throw KryoException("Error constructing instance of class: " + Util.className(type), e)
            }

        }
    }
}
