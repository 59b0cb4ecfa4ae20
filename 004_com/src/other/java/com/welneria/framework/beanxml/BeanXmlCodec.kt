/*
 * Converts beans to and from JDOM elements through the java.beans XML encoder and decoder. encode
 * writes the bean to a byte buffer and parses it back, then normalizes the tree unless the type is
 * NONE. decode prints the element, through BeanXmlProcessor only for FULL, and reads the object
 * back. Both use getClassLoader, and this instance receives codec exceptions.
 */
package com.welneria.framework.beanxml

import java.beans.ExceptionListener
import java.beans.XMLDecoder
import java.beans.XMLEncoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import org.jdom2.output.XMLOutputter

internal const val VOID = "void"

internal const val ATTRIBUTE_TYPE = "type"

open class BeanXmlCodec @JvmOverloads constructor(
    private val encodingType: EncodingType = EncodingType.FULL
) : ExceptionListener {

    /**
     * The [ClassLoader] that is set as the context classloader while the
     * XMLEncoder is executing [XMLEncoder.writeObject], and is passed to
     * [XMLDecoder] when decoding.
     */
    private val classLoader: ClassLoader = Thread.currentThread().contextClassLoader

    @Suppress("MemberVisibilityCanBePrivate")
    fun encode(bean: Any): Element {
        val baos = ByteArrayOutputStream()

        val currentThread = Thread.currentThread()
        // The caller's context loader is restored in finally, even when writeObject throws.
        val priorClassLoader = currentThread.contextClassLoader
        currentThread.contextClassLoader = getClassLoader()
        try {
            // Closing the encoder completes the document in baos before it is parsed below.
            XMLEncoder(baos).use {encoder ->
                configureEncoder(encoder)
                encoder.writeObject(bean)
            }
        } finally {
            currentThread.contextClassLoader = priorClassLoader
        }
        // Detaching leaves the root without a parent, which normalizeElement treats as the root
        // case.
        val result = SAXBuilder().build(ByteArrayInputStream(baos.toByteArray())).detachRootElement()

        if (encodingType != EncodingType.NONE) {
            ElementNormalizer(encodingType).normalizeTree(result)
        }
        return result
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun decode(element: Element): Any {
        val baos = ByteArrayOutputStream()

        // Only FULL output is turned back into void elements. Other trees are printed unchanged.
        val beanXmlProcessor = if (encodingType == EncodingType.FULL) BeanXmlProcessor else null
        XMLOutputter(beanXmlProcessor).output(element, baos)
        return XMLDecoder(ByteArrayInputStream(baos.toByteArray()), null, this, getClassLoader()).use {decoder ->
            decoder.readObject()
        }
    }

    /**
     * Exceptions are printed and not rethrown, so encoding and decoding carry on past them.
     */
    override fun exceptionThrown(e: Exception) = e.printStackTrace()

    protected open fun configureEncoder(xmlEncoder: XMLEncoder) {
        xmlEncoder.exceptionListener = this
        xmlEncoder.setPersistenceDelegate(File::class.java, FilePersistenceDelegate)
    }

    /**
     * Open so that subclasses can supply another loader for both directions.
     */
    protected open fun getClassLoader(): ClassLoader = classLoader
}
