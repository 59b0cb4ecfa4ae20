/*
 * Writes a JDOM element as XML text by replacing the element step of JDOM's abstract output
 * processor. The element's namespace scope is pushed first. Then the start tag, any namespace
 * declarations new to this scope and the attributes are written. The body either collapses into an
 * empty tag or is walked through the inherited content printers. The format stack is pushed around
 * the body, so a text-mode change applies only to this element and its descendants. Both stacks
 * are popped in finally blocks, which keeps nesting balanced even when a write throws.
 */
package com.welneria.framework.archive;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.output.support.Walker;
import org.jdom2.util.NamespaceStack;

public class XmlElementPrinter extends AbstractXMLOutputProcessor {
   @Override
   protected void printElement(Writer out, FormatStack fstack, NamespaceStack nstack, Element element) throws IOException {
      // The push must come before addedForward, so that only namespaces introduced by this element
      // are declared; the outer finally pops it again.
      nstack.push(element);
      try {
         List<Content> content = element.getContent();
         write(out, "<");
         write(out, element.getQualifiedName());
         for (Namespace ns : nstack.addedForward()) {
            printNamespace(out, fstack, ns);
         }
         if (element.hasAttributes()) {
            for (Attribute attribute : (List<Attribute>) element.getAttributes()) {
               printAttribute(out, fstack, attribute);
            }
         }
         // When there are no children the tag is closed at once; the expand-empty setting chooses
         // "<a></a>" or "<a />".
         if (content.isEmpty()) {
            if (fstack.isExpandEmptyElements()) {
               write(out, "></");
               write(out, element.getQualifiedName());
               write(out, ">");
            } else {
               write(out, " />");
            }
            return;
         }
         fstack.push();
         try {
            // xml:space="default" restores the format's default text mode. xml:space="preserve",
            // or any element whose local name is "string", keeps whitespace as is, so "<string>  a
            // </string>" keeps its spaces.
            String mode = element.getAttributeValue("space", Namespace.XML_NAMESPACE);
            if ("default".equals(mode)) {
               fstack.setTextMode(fstack.getDefaultMode());
            } else if ("preserve".equals(mode) || "string".equals(element.getName())) {
               fstack.setTextMode(Format.TextMode.PRESERVE);
            }
            Walker walker = buildWalker(fstack, content, true);
            // A non-empty content list can still leave the walker with nothing to print; the same
            // two empty-tag forms are then written.
            if (!walker.hasNext()) {
               if (fstack.isExpandEmptyElements()) {
                  write(out, "></");
                  write(out, element.getQualifiedName());
                  write(out, ">");
               } else {
                  write(out, " />");
               }
               return;
            }

            write(out, ">");
            // Padding is written only when the body is not all text, so "<a>x</a>" stays on one
            // line.
            if (!walker.isAllText()) {
               textRaw(out, fstack.getPadBetween());
            }
            printContent(out, fstack, nstack, walker);
            if (!walker.isAllText()) {
               textRaw(out, fstack.getPadLast());
            }
            write(out, "</");
            write(out, element.getQualifiedName());
            write(out, ">");
         } finally {
            fstack.pop();
         }
      } finally {
         nstack.pop();
      }
   }
}
