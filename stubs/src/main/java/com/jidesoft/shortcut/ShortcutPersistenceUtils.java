// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.io.File;
import java.io.IOException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.swing.KeyStroke;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves the editable schemas of a {@link ShortcutSchemaManager} (their own shortcuts, parent and
 * the active schema) to an XML file, and loads them back.
 */
public final class ShortcutPersistenceUtils {
    private ShortcutPersistenceUtils() {
    }

    public static void save(ShortcutSchemaManager manager, String path) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("shortcutSchemas");
            if (manager.getActiveShortcutSchemaName() != null) {
                root.setAttribute("active", manager.getActiveShortcutSchemaName());
            }
            doc.appendChild(root);
            for (ShortcutSchema schema : manager.getShortcutSchemas()) {
                if (!schema.isEditable()) {
                    continue;
                }
                Element se = doc.createElement("schema");
                se.setAttribute("name", schema.getName());
                if (schema.getParent() != null) {
                    se.setAttribute("parent", schema.getParent().getName());
                }
                root.appendChild(se);
                for (String key : schema.getLocalShortcutKeys()) {
                    Element ce = doc.createElement("command");
                    ce.setAttribute("key", key);
                    se.appendChild(ce);
                    for (Shortcut s : schema.getLocalShortcuts(key)) {
                        Element sh = doc.createElement("shortcut");
                        if (s.getContext() != null) {
                            sh.setAttribute("context", s.getContext());
                        }
                        if (s instanceof KeyboardShortcut) {
                            StringBuilder strokes = new StringBuilder();
                            for (KeyStroke ks : ((KeyboardShortcut) s).getKeyStrokes()) {
                                strokes.append(strokes.length() > 0 ? ";" : "").append(KeyboardShortcut.getKeyStrokeString(ks));
                            }
                            sh.setAttribute("keys", strokes.toString());
                        } else if (s instanceof MouseShortcut) {
                            sh.setAttribute("mouse", MouseShortcut.getMouseShortcutString((MouseShortcut) s));
                        }
                        ce.appendChild(sh);
                    }
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(new File(path)));
        } catch (Exception e) {
            throw new IOException("Cannot save shortcuts to " + path, e);
        }
    }

    public static void load(ShortcutSchemaManager manager, String path) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            throw new IOException("Cannot read shortcuts from " + path, e);
        }
        Element root = doc.getDocumentElement();
        NodeList schemas = root.getElementsByTagName("schema");
        for (int i = 0; i < schemas.getLength(); i++) {
            Element se = (Element) schemas.item(i);
            ShortcutSchema schema = new ShortcutSchema(se.getAttribute("name"));
            String parent = se.getAttribute("parent");
            if (!parent.isEmpty()) {
                schema.setParent(manager.getShortcutSchema(parent));
            }
            NodeList commands = se.getElementsByTagName("command");
            for (int j = 0; j < commands.getLength(); j++) {
                Element ce = (Element) commands.item(j);
                String key = ce.getAttribute("key");
                schema.clearShortcuts(key);
                NodeList shortcuts = ce.getElementsByTagName("shortcut");
                for (int k = 0; k < shortcuts.getLength(); k++) {
                    Element sh = (Element) shortcuts.item(k);
                    Shortcut s = null;
                    if (sh.hasAttribute("keys")) {
                        KeyboardShortcut ks = new KeyboardShortcut();
                        for (String part : sh.getAttribute("keys").split(";")) {
                            ks.addKeyStroke(KeyboardShortcut.parseKeyStroke(part));
                        }
                        s = ks;
                    } else if (sh.hasAttribute("mouse")) {
                        s = MouseShortcut.parse(sh.getAttribute("mouse"));
                    }
                    if (s != null) {
                        if (sh.hasAttribute("context")) {
                            s.setContext(sh.getAttribute("context"));
                        }
                        schema.addShortcut(key, s);
                    }
                }
            }
            manager.addShortcutSchema(schema);
        }
        String active = root.getAttribute("active");
        if (!active.isEmpty()) {
            manager.setActiveShortcutSchemaName(active);
        }
    }
}
