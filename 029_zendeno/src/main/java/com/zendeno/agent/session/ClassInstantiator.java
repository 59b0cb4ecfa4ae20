/*
 * Reads one session out of an XML configuration, unpacks the gzip-compressed compiled script
 * classes it carries into an in-memory map, and passes the session's triggers, script probes,
 * split methods and complexity methods to their subsystems. loadSessionData is the entry point. On
 * a repeat call it first clears probes, triggers and the class loader registry, then loadSession
 * finds the session element, replaces compiledScripts and configures each subsystem in turn.
 * Afterwards transformClass, addCompiledScript and addCompiledScripts add entries to the map, and
 * instantiateScript loads classes from it. writeFiles and extractFiles use the same count, names
 * and lengths, then bytes layout that readCompiledScripts parses.
 */
package com.zendeno.agent.session;

import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry2;
import com.zendeno.agent.probe.hook.XmlProbeLoader;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ScriptClassLoaderRegistry;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.StringCodec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Keeps compiled script bytecode in memory, keyed by qualified class name, and loads it through a
 * ScriptClassLoaderRegistry. The synchronized methods share the class lock when they read or replace
 * compiledScripts.
 */
public class ClassInstantiator {
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
     * When set, each branch of unpackCompiledScripts that unpacks nothing prints why, and
     * readCompiledScripts prints every entry it reads.
     */
    public static final boolean debugCompiledClasses = Boolean.getBoolean("zendeno.debugCompiledClasses");

    /**
     * When set, transformClass publishes the running transformationCount as the system property
     * zendeno.transformations after every call.
     */
    private static final boolean debugTransformations = Boolean.getBoolean("zendeno.debugTransformations");

    /**
     * qualifyClassName prepends this to every key, so all map keys share it.
     */
    private static final String packagePrefix = "com.zendeno.agent.";

    /**
     * loadSessionData swaps in a fresh registry on every reload. The cache is cleared whenever the
     * map is replaced or merged.
     */
    public static ScriptClassLoaderRegistry compiledScriptLoader = new ScriptClassLoaderRegistry();

    /**
     * Replaced as a whole only when a session carries a non-empty, decodable payload. Otherwise
     * the previous map stays in place.
     */
    public static Map<String, byte[]> compiledScripts = new HashMap<>();

    /**
     * Turns true on the first loadSessionData call and never resets, so every later call is
     * treated as a reload.
     */
    public static boolean configLoaded = false;

    /**
     * Holds the last value loadSession returned, which is null after a handled IOException. It
     * keeps the earlier value if loadSession throws.
     */
    private static XMLElement sessionElement;

    /**
     * Counts only transformations whose transformer returned non-null bytecode.
     */
    private static int transformationCount;

    /**
     * If the session cannot be located, the method prints a warning and returns null before any
     * subsystem is touched. Missing sections are passed on as null, except scriptProbes, which is
     * skipped when absent.
     */
    public static XMLElement loadSession(int sessionId, String configFileName, int[] splitProbes, int[] complexityProbes, String sessionConfig, boolean configReloaded) throws IOException {
        XMLElement session;
        XMLElement triggersElement;
        XMLElement scriptProbesElement;
        XMLElement splitMethodsElement;
        XMLElement complexityMethodsElement;
        try {
            session = findSessionElement(sessionId, configFileName, sessionConfig);
            // compiledScripts is updated before any of the subsystems below is configured.
            unpackCompiledScripts(session);
            triggersElement = XmlElements.findChild(session, "triggers");
            scriptProbesElement = XmlElements.findChild(session, "scriptProbes");
            splitMethodsElement = XmlElements.findChild(session, "splitMethods");
            complexityMethodsElement = XmlElements.findChild(session, "complexityMethods");
        } catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }
        TriggerManager.readTriggers(triggersElement, configReloaded);
        if (scriptProbesElement != null) {
            XmlProbeLoader.load(scriptProbesElement.getChildren());
        }
        SplitDispatcher.loadConfigurations(splitMethodsElement, splitProbes);
        ComplexityRecorder.configure(complexityMethodsElement, complexityProbes);
        // Set only after all four sections above have been handed over.
        ProbeHandler.getJavaCollector().interceptorMapComplete = true;
        return session;
    }

    /**
     * The pipeline is element content, then StringCodec.decode, then gunzip into memory, then
     * readCompiledScripts. A null, empty or undecodable step leaves compiledScripts unchanged. Any
     * Throwable along the way is printed rather than propagated.
     */
    private static void unpackCompiledScripts(XMLElement sessionElement) {
        if (sessionElement != null) {
            try {
                XMLElement compiledScriptsElement = XmlElements.findChild(sessionElement, "compiledScripts");
                if (compiledScriptsElement != null) {
                    String content = compiledScriptsElement.getContent();
                    if (content != null && content.length() > 0) {
                        byte[] compressed = StringCodec.decode(content);
                        if (compressed != null) {
                            InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(compressed));
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            JavaVersion.copyStream(inputStream, new DataOutputStream(byteArrayOutputStream));
                            inputStream.close();
                            byteArrayOutputStream.close();
                            // Empty decompressed output keeps the existing map instead of
                            // installing an empty one.
                            if (byteArrayOutputStream.size() > 0) {
                                // The map is assigned only after readCompiledScripts returns, so a
                                // truncated payload that throws EOFException leaves the old map
                                // intact.
                                compiledScripts = readCompiledScripts(new DataInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray())));
                            } else if (debugCompiledClasses) {
                                System.err.println("ZendeNo> decompressed compiledScripts element empty");
                            }
                        } else if (debugCompiledClasses) {
                            System.err.println("ZendeNo> compiledScripts element could not be decoded");
                        }
                    } else if (debugCompiledClasses) {
                        System.err.println("ZendeNo> compiledScripts element empty");
                    }
                } else if (debugCompiledClasses) {
                    System.err.println("ZendeNo> No compiledScripts element");
                }
            } catch (Throwable throwable) {
                System.err.println("ZendeNo> Cannot unpack compiled scripts.");
                throwable.printStackTrace();
            }
        } else if (debugCompiledClasses) {
            System.err.println("ZendeNo> session element not found");
        }
        // Runs on every path, including a null session and a failed unpack.
        compiledScriptLoader.clearCache();
    }

    /**
     * A file that cannot be read falls back to parsing fallbackSession. Only IOException triggers
     * this fallback, so other parse errors propagate. If either the sessions element or a matching
     * session is missing, an IOException is thrown.
     */
    private static XMLElement findSessionElement(int sessionId, String fileName, String fallbackSession) throws IOException {
        XMLElement root = new XMLElement();
        if (fileName != null) {
            try {
                Reader reader = new BufferedReader(new FileReader(fileName));
                root.parseFromReader(reader);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                root.parseString(fallbackSession);
            }
        } else {
            root.parseString(fallbackSession);
        }
        XMLElement sessionsElement = XmlElements.findChild(root, "sessions");
        if (sessionsElement == null) {
            throw new IOException("Could not find sessions element");
        }
        Vector children = sessionsElement.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            // The match is on text: sessionId 3 matches id="3" but not id="03". The first matching
            // child wins.
            if (child.getAttribute("id").equals(String.valueOf(sessionId))) {
                return child;
            }
        }
        throw new IOException("Could not find session with id " + sessionId);
    }

    /**
     * Both names are qualified: outer "Foo" and inner "Foo$1" become the keys
     * "com.zendeno.agent.Foo" and "com.zendeno.agent.Foo$1". If the inner key already exists,
     * nothing is transformed again. A missing outer class is logged, and a null result from the
     * transformer leaves both the map and the count unchanged.
     */
    public static synchronized void transformClass(String outerClass, String innerClass, ClassTransformer transformer) {
        innerClass = qualifyClassName(innerClass);
        if (!compiledScripts.containsKey(innerClass)) {
            outerClass = qualifyClassName(outerClass);
            byte[] byteCode = compiledScripts.get(outerClass);
            if (byteCode == null) {
                ProbeLog.log("did not find class file " + outerClass + " for transformation.");
            } else {
                byte[] newByteCode = transformer.transform(outerClass, innerClass, byteCode);
                if (newByteCode != null) {
                    compiledScripts.put(innerClass, newByteCode);
                    transformationCount++;
                }
            }
        }
        if (debugTransformations)
            System.setProperty("zendeno.transformations", String.valueOf(transformationCount));
    }

    /**
     * Overwrites any entry with the same qualified name.
     */
    public static synchronized void addCompiledScript(String className, byte[] byteCode) {
        compiledScripts.put(qualifyClassName(className), byteCode);
    }

    /**
     * Loads the qualified class from the map through the registry, with classLoader passed along.
     * The class must have an accessible no-arg constructor and must implement Script, or the cast
     * fails.
     */
    public static synchronized Script instantiateScript(String className, ClassLoader classLoader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return (Script) compiledScriptLoader.loadClassFromMap(qualifyClassName(className), compiledScripts, classLoader).newInstance();
    }

    /**
     * There is no check for an existing prefix, so "a.B" becomes "com.zendeno.agent.a.B", and
     * qualifying twice repeats the prefix.
     */
    public static String qualifyClassName(String className) {
        return packagePrefix + className;
    }

    // Format: count, then name and length of each entry, then the bytes of all entries in the same order
    private static Map<String, byte[]> readCompiledScripts(DataInputStream stream) throws IOException {
        // For example, the header entry "MyScript.class" with length 512 produces the key
        // "com.zendeno.agent.MyScript" holding the next 512 payload bytes. A count of 0 gives an
        // empty map.
        Map<String, byte[]> map = new HashMap<>();
        int count = stream.readInt();
        if (debugCompiledClasses)
            System.err.println("ZendeNo> found " + count + " compiled scripts");
        String[] fileNames = new String[count];
        int[] fileSizes = new int[count];
        for (int i = 0; i < count; i++) {
            fileNames[i] = stripClassSuffix(stream.readUTF());
            fileSizes[i] = stream.readInt();
        }
        for (int j = 0; j < count; j++) {
            if (debugCompiledClasses)
                System.err.println("ZendeNo> reading script " + fileNames[j] + " with length " + fileSizes[j]);
            byte[] data = new byte[fileSizes[j]];
            // readFully throws EOFException if the stream holds fewer bytes than the header
            // announced.
            stream.readFully(data);
            map.put(qualifyClassName(fileNames[j]), data);
        }
        return map;
    }

    public static String stripClassSuffix(String fileName) {
        // Six is the length of ".class", so "Foo.class" becomes "Foo". Other names pass through
        // unchanged.
        return fileName.endsWith(".class") ? fileName.substring(0, fileName.length() - 6) : fileName;
    }

    /**
     * Both passes apply the same isFile filter, so the names in the header and the payloads stay
     * in the same order. validCount must equal the number of regular files, because the reader
     * trusts the count. Only the base name of each file is written, and the length is cast to int.
     */
    private static void writeFileEntries(DataOutput stream, int validCount, File[] files) throws IOException {
        stream.writeInt(validCount);
        for (File file : files) {
            if (file.isFile()) {
                stream.writeUTF(file.getName());
                stream.writeInt((int) file.length());
            }
        }
        for (File file : files) {
            if (file.isFile()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                JavaVersion.copyStream(fileInputStream, stream);
                fileInputStream.close();
            }
        }
    }

    /**
     * When files is null or contains no regular file, nothing is written, not even a count. The
     * return value tells the caller whether a block was produced.
     */
    public static boolean writeFiles(DataOutput stream, File[] files) throws IOException {
        int validCount = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile())
                    validCount++;
            }
            if (validCount > 0) {
                writeFileEntries(stream, validCount, files);
            }
        }
        return validCount > 0;
    }

    /**
     * This is the inverse of writeFiles. Names are used as stored, without stripping ".class". The
     * directory is created only when there is at least one entry. A repeated name overwrites the
     * earlier file.
     */
    public static void extractFiles(DataInput stream, File directory) throws IOException {
        int count = stream.readInt();
        String[] fileNames = new String[count];
        int[] fileSizes = new int[count];
        for (int i = 0; i < count; i++) {
            fileNames[i] = stream.readUTF();
            fileSizes[i] = stream.readInt();
        }
        if (count > 0)
            directory.mkdirs();
        for (int j = 0; j < count; j++) {
            byte[] data = new byte[fileSizes[j]];
            stream.readFully(data);
            // Every name goes through resolveInDirectory, so an entry cannot be written outside
            // the target directory.
            FileOutputStream fileOutputStream = new FileOutputStream(resolveInDirectory(directory, fileNames[j]));
            try {
                fileOutputStream.write(data);
            } finally {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Both paths are canonicalized before comparison, so names such as "../x" are rejected. The
     * separator is appended so that a base of "/out" does not accept "/out2/x".
     */
    private static File resolveInDirectory(File directory, String fileName) throws IOException {
        File file = new File(directory, fileName);
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!file.getCanonicalPath().startsWith(basePath))
            throw new IOException("Invalid file name " + fileName);
        return file;
    }

    /**
     * Does nothing until a configuration has been loaded.
     */
    public static void flushRecordings() {
        if (configLoaded) {
            XmlProbeLoader.dispatcher.flush();
            TriggerManager.INTERCEPTOR.commitPending();
        }
    }

    /**
     * sessionData is decoded into the configuration file name. A null value skips the file and
     * parses fallbackSession instead. configLoaded is set before loading, so even a failed load
     * makes the next call reset probes and triggers. Exceptions are printed and the last stored
     * sessionElement is returned.
     */
    public static synchronized XMLElement loadSessionData(int sessionId, byte[] sessionData, String fallbackSession, int[] splitProbes, int[] complexityProbes) {
        if (configLoaded) {
            ProbeRegistry2.removeAllProbes();
            TriggerManager.reset();
            compiledScriptLoader = new ScriptClassLoaderRegistry();
        }
        boolean configReloaded = configLoaded;
        configLoaded = true;
        try {
            sessionElement = loadSession(sessionId, (sessionData == null) ? null : JavaVersion.decodeNative(sessionData), splitProbes, complexityProbes, fallbackSession, configReloaded);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sessionElement;
    }

    /**
     * Keys are stored as given, without qualifyClassName, so callers must pass names that already
     * carry the prefix. On a clash, the incoming entries win.
     */
    public static synchronized void addCompiledScripts(Map<String, byte[]> perClass) {
        if (perClass == null || perClass.isEmpty())
            return;
        compiledScripts.putAll(perClass);
        compiledScriptLoader.clearCache();
    }

    /**
     * transform returns new bytecode for innerClass, or null to leave the map unchanged.
     */
    public static interface ClassTransformer {
        byte[] transform(String outerClass, String innerClass, byte[] byteCode);
    }
}
