/*
 * Encodes a bean with XMLEncoder, parses the bytes with SAXBuilder and returns the detached root,
 * rewritten unless the mode is NONE. Decoding prints the element back to bytes and reads one
 * object with XMLDecoder. The serializer acts as exception listener in both directions, so encoder
 * and decoder exceptions are printed rather than thrown. Subclasses can change the class loader
 * and the encoder setup through the two protected hooks.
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

/**
 * Serializes JavaBeans to and from JDOM elements using XMLEncoder/XMLDecoder.
 * Encoder output is rewritten by [ReferenceEncoder] unless the mode is [NormalizationMode.NONE];
 * in [FULL][NormalizationMode.FULL] mode, [BeanXmlOutputProcessor] converts it back for the decoder.
 */
open class XmlBeanSerializer(
    private val normalizationMode: NormalizationMode = NormalizationMode.FULL,
) : ExceptionListener {
    /**
     * Captured once at construction from the constructing thread.
     */
    private val classLoader: ClassLoader =
        Thread
            .currentThread()
            .contextClassLoader

    fun serialize(bean: Any): Element {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val currentThread = Thread.currentThread()
        val oldClassLoader = currentThread.contextClassLoader
        // The context loader is swapped only for encoding and restored in finally, even if
        // writeObject fails.
        currentThread.contextClassLoader = getClassLoader()
        try {
            // Closing the encoder flushes the document to the buffer, and that must finish before
            // the bytes are parsed below.
            XMLEncoder(byteArrayOutputStream).use { xmlEncoder ->
                configureEncoder(xmlEncoder)
                xmlEncoder.writeObject(bean)
            }
        } finally {
            currentThread.contextClassLoader = oldClassLoader
        }
        val saxBuilder = SAXBuilder()
        val doc = saxBuilder.build(ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
        // The root is detached, so its parent is null and ReferenceEncoder treats it as root,
        // dropping only version.
        return doc.detachRootElement().also {
            if (normalizationMode != NormalizationMode.NONE) {
                ReferenceEncoder(normalizationMode).normalizeTree(it)
            }
        }
    }

    fun deserialize(element: Element): Any {
        val bout = ByteArrayOutputStream()
        // Only FULL output needs converting back. NORMALIZE output still uses XMLEncoder's own
        // element names, so the default processor is enough.
        val outputter = XMLOutputter(if (normalizationMode == NormalizationMode.FULL) BeanXmlOutputProcessor else null)

        outputter.output(element, bout)

        val decoder = XMLDecoder(ByteArrayInputStream(bout.toByteArray()), null, this, getClassLoader())
        decoder.use {
            // Only the first object in the document is read and returned.
            return it.readObject()
        }
    }

    override fun exceptionThrown(e: Exception) {
        e.printStackTrace()
    }

    /**
     * An override that skips super loses both the exception listener and the File persistence
     * delegate.
     */
    protected open fun configureEncoder(encoder: XMLEncoder) {
        encoder.exceptionListener = this
        encoder.setPersistenceDelegate(File::class.java, FilePersistenceDelegate)
    }

    protected open fun getClassLoader(): ClassLoader = classLoader
}
