package svg.ext;

import java.util.ArrayList;
import java.util.List;

import org.apache.batik.svggen.SVGStylingAttributes;
import org.apache.batik.svggen.SVGSyntax;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replaces the styling attributes of elements by a single style attribute.
 */
final class StyleAttributeInliner implements SVGSyntax {
    private static final String NAME_VALUE_SEPARATOR = ":";
    private static final String DECLARATION_SEPARATOR = ";";
    private static final String SPACE = " ";

    private StyleAttributeInliner() {
    }

    /**
     * Inlines all style attributes. The resulting style attribute is placed on the element where
     * the attributes have been found. This is done recursively for child elements.
     *
     * @param root the node to start at
     * @param isTextSvg whether a px unit is appended to font sizes without a unit
     */
    public static void inlineStyles(Node root, boolean isTextSvg) {
        NamedNodeMap attributes = root.getAttributes();
        if (attributes != null) {
            // Any node that has attributes is treated as an Element.
            Element element = (Element) root;
            StringBuffer buffer = new StringBuffer();
            int attributeCount = attributes.getLength();
            // Names are removed after the loop, because removing during iteration would shift the
            // live NamedNodeMap indices.
            List<String> removed = new ArrayList<String>(attributeCount);
            for (int i = 0; i < attributeCount; i++) {
                Attr attr = (Attr) attributes.item(i);
                String name = attr.getName();
                if (SVGStylingAttributes.set.contains(name)) {
                    buffer.append(name)
                        .append(NAME_VALUE_SEPARATOR);
                    String value = attr.getValue();
                    buffer.append(value);
                    // For example, font-size="12" becomes "font-size:12px;", while "12pt" is kept
                    // unchanged.
                    if (isTextSvg && "font-size".equals(name) && Character.isDigit(value.charAt(value.length() - 1))) {
                        // Font size without a unit gets px
                        buffer.append("px");
                    }
                    buffer.append(DECLARATION_SEPARATOR).append(SPACE);
                    removed.add(attr.getName());
                }
            }
            if (buffer.length() > 0) {
                // Trim drops the trailing space, for example "fill:red; stroke:blue;".
                element.setAttributeNS(null, "style", buffer.toString().trim());
                int removedCount = removed.size();
                for (int n = 0; n < removedCount; n++) {
                    element.removeAttribute(removed.get(n));
                }
            }
        }
        // All children are visited; text nodes have null attributes and only recurse.
        NodeList children = root.getChildNodes();
        for (int i = 0, length = children.getLength(); i < length; i++) {
            inlineStyles(children.item(i), isTextSvg);
        }
    }
}
