/*
 * Converts an object to a JDOM element by running XMLEncoder into a byte buffer, parsing the
 * bytes, and normalizing the tree unless the mode is NONE. toObject prints the element back to
 * bytes, through TypedElementOutputProcessor in FULL mode, and hands them to XMLDecoder. Both
 * directions use the same classLoader, and this instance receives the encoder's and decoder's
 * exceptions.
 */
package com.welneria.framework.xml

import java.beans.ExceptionListener
import java.beans.XMLDecoder
import java.beans.XMLEncoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import org.jdom2.output.XMLOutputter

open class XmlSerializer(
    private val mode: NormalizeMode = NormalizeMode.FULL
) : ExceptionListener {
    fun toElement(obj: Any): Element {
        val output = ByteArrayOutputStream()
        val currentThread = Thread.currentThread()
        val previousClassLoader = currentThread.contextClassLoader
        // The context loader is swapped only for encoding, and the finally block restores it even
        // if writeObject throws.
        currentThread.contextClassLoader = classLoader

        try {
            XMLEncoder(output).use {
                configureEncoder(it)
                it.writeObject(obj)
            }
        } finally {
            currentThread.contextClassLoader = previousClassLoader
        }

        val document = SAXBuilder().build(ByteArrayInputStream(output.toByteArray()))
        // Detaching the root allows it to be returned without its Document.
        return document.detachRootElement().also {
            if (mode != NormalizeMode.NONE) ElementNormalizer(mode).normalizeChildren(it)
        }
    }

    fun toObject(element: Element): Any {
        val output = ByteArrayOutputStream()
        val outputProcessor = if (mode == NormalizeMode.FULL) TypedElementOutputProcessor else null
        XMLOutputter(outputProcessor).output(element, output)
        return XMLDecoder(ByteArrayInputStream(output.toByteArray()), null, this, classLoader).use {
            it.readObject()
        }
    }

    /**
     * Exceptions are only printed, so encoding or decoding carries on past a failing part.
     */
    override fun exceptionThrown(exception: Exception) = exception.printStackTrace()

    /**
     * Captured once at construction, from the thread that creates the serializer.
     */
    protected open val classLoader: ClassLoader = Thread.currentThread().contextClassLoader

    protected open fun configureEncoder(encoder: XMLEncoder) {
        encoder.exceptionListener = this
        encoder.setPersistenceDelegate(File::class.java, FilePersistenceDelegate)
    }
}
