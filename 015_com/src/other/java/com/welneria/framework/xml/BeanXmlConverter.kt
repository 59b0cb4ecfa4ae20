/*
 * Turns a bean into a JDOM element by writing it with XMLEncoder into a byte buffer, parsing that
 * buffer with SAXBuilder and detaching the root, then rewriting the tree with XmlElementRewriter
 * when isTransform is set. decode reverses this: it prints the element through EncodedXmlProcessor
 * (only when isTransform is set) and reads one object back with XMLDecoder. Both directions load
 * classes through classLoader and report errors to this instance. The same isTransform setting is
 * needed on both sides for compact XML to decode.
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
 * Converts beans to and from JDOM elements using [XMLEncoder] and [XMLDecoder],
 * optionally rewriting the encoded XML into a compact form.
 */
open class BeanXmlConverter @JvmOverloads constructor(val isTransform: Boolean = true) : ExceptionListener {

  /**
   * Evaluated once at construction, so it holds the loader of the creating thread, not that of
   * later callers.
   */
  protected open val classLoader: ClassLoader =
    Thread.currentThread().contextClassLoader

  fun encode(bean: Any): Element {
    val out = ByteArrayOutputStream()
    val thread = Thread.currentThread()
    val originalLoader = thread.contextClassLoader

    // The context loader is swapped only while the encoder runs, and the finally block restores it
    // even if writing throws.
    thread.contextClassLoader = classLoader
    try {
      // Closing the encoder through use flushes the XML into out, so out is read only after this
      // block.
      XMLEncoder(out).use { encoder -> configureEncoder(encoder); encoder.writeObject(bean) }
    } finally {
      thread.contextClassLoader = originalLoader
    }

    val document = SAXBuilder().build(ByteArrayInputStream(out.toByteArray()))
    return document.detachRootElement().also {
      if (isTransform) {
        // The detached root has no parent, so rewriteElement leaves it and its version attribute
        // as they are; only descendants change.
        XmlElementRewriter().rewriteTree(it)
      }
    }
  }

  fun decode(element: Element): Any =
    ByteArrayOutputStream().also { out ->
      XMLOutputter(if (isTransform) EncodedXmlProcessor else null).output(element, out)
    }.let {
      // readObject returns only the first object in the stream.
      XMLDecoder(ByteArrayInputStream(it.toByteArray()), null, this, classLoader).use {
        it.readObject()
      }
    }

  override fun exceptionThrown(e: Exception) {
    // Errors are printed and not rethrown, so encode and decode can return a partial result.
    e.printStackTrace()
  }

  /**
   * Overrides should call super to keep this listener and the File delegate.
   */
  protected open fun configureEncoder(xmlEncoder: XMLEncoder) {
    xmlEncoder.exceptionListener = this
    xmlEncoder.setPersistenceDelegate(File::class.java, FilePersistenceDelegate)
  }
}
