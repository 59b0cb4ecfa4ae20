package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.app.EditorActivator;
import com.welneria.codeeditor.app.EditorApplication;
import com.welneria.framework.io.StreamUtil;
import org.junit.jupiter.api.Test;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

class EclipseRuntimeTest
{
    /** The bundles of the deployment's lib/eclipse directory, by jar name before the version. */
    private static final String[] BUNDLES = {
        "org.eclipse.equinox.common", "org.eclipse.equinox.app", "org.eclipse.equinox.registry",
        "org.eclipse.equinox.preferences", "org.eclipse.core.runtime", "org.eclipse.core.jobs",
        "org.eclipse.core.contenttype", "org.eclipse.core.resources", "org.eclipse.core.filesystem",
        "org.eclipse.core.expressions", "org.eclipse.core.commands", "org.eclipse.text",
        "org.eclipse.jdt.core", "ecj", "org.osgi.service.prefs", "org.apache.felix.scr",
        "org.osgi.service.component", "org.osgi.util.promise", "org.osgi.util.function", "jna", "jna-platform"
    };

    @Test
    void editorApplicationStartsInEquinoxAndTheRuntimeShowsItsWindow() throws Exception
    {
        File base = Files.createTempDirectory("editor-deployment").toFile();
        File binDir = new File(base, "lib/eclipse");
        assertTrue(binDir.mkdirs());
        List<String> missing = new ArrayList<>();
        for (String bundle : BUNDLES) {
            File jar = findOnClassPath(bundle);
            if (jar == null)
                missing.add(bundle);
            else
                Files.copy(jar.toPath(), new File(binDir, jar.getName()).toPath());
        }
        assertEquals(List.of(), missing, "bundles missing from the class path");
        writeEditorBundle(new File(binDir, "com.welneria.codeeditor-1.0.0.jar"));

        EclipseRuntime.start(new File(base, "cache"), base, List.of(), List.of());
        assertTrue(EclipseRuntime.isStarted());
        assertEquals(CodeAssistantImpl.class.getName(), EclipseRuntime.getAssistant().getClass().getName());

        List<String> shown = new CopyOnWriteArrayList<>();
        AWTEventListener opened = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && ((Window) event.getSource()).isShowing())
                shown.add(event.getSource().getClass().getName());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(opened, AWTEvent.WINDOW_EVENT_MASK);
        try {
            Thread shutdown = new Thread(EclipseRuntime::shutdownWithProgress);
            shutdown.start();
            shutdown.join(60000);
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(opened);
        }

        assertTrue(shown.contains("com.welneria.framework.gui.ProgressDialog"), "showing windows: " + shown);
        assertFalse(EclipseRuntime.isStarted());
        StreamUtil.deleteRecursively(base);
    }

    private static File findOnClassPath(String bundle)
    {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.getName().matches(java.util.regex.Pattern.quote(bundle) + "-[0-9][^-]*\\.jar"))
                return file;
        }
        return null;
    }

    /** The editor's own bundle: registers EditorApplication as the application EclipseRuntime names. */
    private static void writeEditorBundle(File jar) throws Exception
    {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "com.welneria.codeeditor;singleton:=true");
        attributes.putValue("Bundle-Version", "1.0.0");
        attributes.putValue("Bundle-Activator", EditorActivator.class.getName());
        attributes.putValue("Bundle-ActivationPolicy", "lazy");
        attributes.putValue("Require-Bundle", "org.eclipse.core.runtime,org.eclipse.equinox.app,"
                + "org.eclipse.core.resources,org.eclipse.jdt.core,org.eclipse.text");
        String pluginXml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <?eclipse version="3.4"?>
                <plugin>
                   <extension id="application" point="org.eclipse.core.runtime.applications">
                      <application>
                         <run class="%s"/>
                      </application>
                   </extension>
                </plugin>
                """.formatted(EditorApplication.class.getName());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest)) {
            out.putNextEntry(new JarEntry("plugin.xml"));
            out.write(pluginXml.getBytes(StandardCharsets.UTF_8));
            for (Class<?> type : new Class<?>[] {EditorApplication.class, EditorActivator.class}) {
                String path = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(path));
                try (InputStream in = type.getClassLoader().getResourceAsStream(path)) {
                    in.transferTo(out);
                }
            }
        }
    }
}
