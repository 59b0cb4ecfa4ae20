package com.zendeno.export;

import com.zendeno.settings.PathListSupport;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Class, source and library paths that the agent supplies for one session. A session adds them to
 * its own paths when its key is the session key stored here.
 */
public class AgentSettings extends PathListSupport {
    private static final String AGENT_SETTINGS = "agentSettings";
    private static final String SESSION_ID = "sessionId";
    private static final String CLASS_PATH = "classPath";
    private static final String SOURCE_PATH = "sourcePath";
    private static final String LIBRARY_PATH = "libraryPath";
    private static final String ENTRY = "entry";

    private String sessionId = "";
    private final List<String> classPaths = new ArrayList<String>();
    private final List<String> sourcePaths = new ArrayList<String>();
    private final List<String> libraryPaths = new ArrayList<String>();

    public boolean appliesTo(String key) {
        return !sessionId.isEmpty() && sessionId.equals(key);
    }

    public List<String> getClassPaths() {
        return classPaths;
    }

    public List<String> getSourcePaths() {
        return sourcePaths;
    }

    public List<String> getLibraryPaths() {
        return libraryPaths;
    }

    @Override
    public void writeSettings(Element element) {
        Element agentElement = new Element(AGENT_SETTINGS);
        writeAttribute(agentElement, SESSION_ID, sessionId);
        writePathList(classPaths, CLASS_PATH, ENTRY, agentElement);
        writePathList(sourcePaths, SOURCE_PATH, ENTRY, agentElement);
        writePathList(libraryPaths, LIBRARY_PATH, ENTRY, agentElement);
        element.addContent(agentElement);
    }
}
