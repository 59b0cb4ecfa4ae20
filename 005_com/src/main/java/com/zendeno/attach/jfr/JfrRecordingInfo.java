/*
 * Bundles what is known about a JVM's flight recordings. The recording named
 * JfrCommands.INTERNAL_RECORDING_NAME is kept apart from every other recording, and an optional
 * map links template names to template text. It is built either from parsed recordings plus
 * templates, as JfrCommands.loadRecordingInfo does, or from the XML written by toXml, which
 * parseRecordingInfo reads from a string. In that XML each template's text is stored
 * gzip-compressed and Base64-encoded, and both directions use the same encoding, so the data
 * survives the round trip.
 */
package com.zendeno.attach.jfr;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;

public class JfrRecordingInfo implements Serializable {

    public static final String TAG_ROOT = "recordingInfo";

    private static final String TAG_RECORDINGS = "recordings";
    private static final String TAG_TEMPLATES = "templates";
    private static final String TAG_TEMPLATE = "template";
    private static final String ATTR_NAME = "name";

    /**
     * Parses the whole string with NanoXML's default parser and hands the root element to the XML
     * constructor.
     */
    public static JfrRecordingInfo parseRecordingInfo(String xmlContent) throws ClassNotFoundException, InstantiationException, IllegalAccessException, XMLException {
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        IXMLReader reader = StdXMLReader.stringReader(xmlContent);
        parser.setReader(reader);
        IXMLElement root = (IXMLElement) parser.parse();
        return new JfrRecordingInfo(root);
    }

    /**
     * Every recording whose name is not the internal one, in input order.
     */
    private final List<JfrRecording> otherRecordings = new ArrayList<>();

    private final JfrRecording zendenoRecording;
    /**
     * Null when no templates were found or no templates element was present, which differs from an
     * empty map; insertion order is kept.
     */
    private final Map<String, String> templates;

    /**
     * If several recordings carry the internal name, the last one is kept, and the earlier ones
     * are neither kept nor added to otherRecordings.
     */
    JfrRecordingInfo(List<JfrRecording> recordings, Map<String, String> templates) {
        JfrRecording zendenoRecording = null;
        for (JfrRecording jfrRecording : recordings) {
            if (JfrCommands.INTERNAL_RECORDING_NAME.equals(jfrRecording.getName())) {
                zendenoRecording = jfrRecording;
            } else {
                otherRecordings.add(jfrRecording);
            }
        }
        this.zendenoRecording = zendenoRecording;
        this.templates = templates;
    }

    /**
     * Reads templates first, then recordings, applying the same split between the internal
     * recording and the rest as the list constructor.
     */
    public JfrRecordingInfo(IXMLElement rootElement) {
        IXMLElement templatesElement = rootElement.getFirstChildNamed(TAG_TEMPLATES);
        Map<String, String> templates = null;
        if (templatesElement != null) {
            templates = new LinkedHashMap<>();
            for (int i = 0; i < templatesElement.getChildrenCount(); i++) {
                IXMLElement templateElement = templatesElement.getChildAtIndex(i);
                // Any child with a name attribute counts as a template, whatever its tag; children
                // without one are skipped.
                String name = templateElement.getAttribute(ATTR_NAME, null);
                if (name != null) {
                    // Content is Base64 text of gzip-compressed UTF-8, the inverse of toXml. A
                    // template that raises an IOException while being decompressed is left out
                    // instead of failing the whole parse.
                    String content = templateElement.getContent();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        FileUtil.pumpStream(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(content))), baos);
                        templates.put(name, baos.toString("UTF-8"));
                    } catch (IOException ignored) {
                        // ignore unreadable template
                    }
                }
            }
        }
        this.templates = templates;

        JfrRecording zendenoRecording = null;
        IXMLElement recordingsElement = rootElement.getFirstChildNamed(TAG_RECORDINGS);
        if (recordingsElement != null) {
            for (int i = 0; i < recordingsElement.getChildrenCount(); i++) {
                IXMLElement recordingElement = recordingsElement.getChildAtIndex(i);
                JfrRecording jr = new JfrRecording(recordingElement);
                if (JfrCommands.INTERNAL_RECORDING_NAME.equals(jr.getName())) {
                    zendenoRecording = jr;
                } else {
                    otherRecordings.add(jr);
                }
            }
        }

        this.zendenoRecording = zendenoRecording;
    }

    public JfrRecording getZendenoRecording() {
        return zendenoRecording;
    }

    public List<JfrRecording> getOtherRecordings() {
        return otherRecordings;
    }

    public Map<String, String> getTemplates() {
        return templates;
    }

    /**
     * The internal recording is written before the others. Templates are written only when the map
     * is non-null, so after reparsing a null map stays null and an empty map stays empty.
     */
    public XMLElement toXml() {
        XMLElement root = new XMLElement(TAG_ROOT);
        XMLElement recordingsElement = new XMLElement(TAG_RECORDINGS);
        root.addChild(recordingsElement);
        if (zendenoRecording != null) {
            recordingsElement.addChild(zendenoRecording.toXml());
        }
        for (JfrRecording recording : otherRecordings) {
            recordingsElement.addChild(recording.toXml());
        }
        if (templates != null) {
            XMLElement templatesElement = new XMLElement(TAG_TEMPLATES);
            for (Map.Entry<String, String> entry : templates.entrySet()) {
                try {
                    XMLElement templateElement = new XMLElement(TAG_TEMPLATE);
                    templateElement.setAttribute(ATTR_NAME, entry.getKey());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Writer writer = new OutputStreamWriter(new GZIPOutputStream(baos), "UTF-8");
                    writer.write(entry.getValue());
                    // Closing the writer finishes the gzip stream and writes its trailer; without
                    // it the bytes taken from baos would be incomplete.
                    writer.close();
                    templateElement.setContent(Base64.encode(baos.toByteArray()));
                    templatesElement.addChild(templateElement);
                } catch (IOException ignored) {
                }
            }
            root.addChild(templatesElement);
        }
        return root;
    }

    @Override
    public String toString() {
        return "JfrRecordingInfo{" +
                "otherRecordings=" + otherRecordings +
                ", zendenoRecording=" + zendenoRecording +
                ", templates=" + templates +
                '}';
    }
}
