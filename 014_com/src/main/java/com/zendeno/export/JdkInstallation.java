/*
 * Describes one configured JDK or JRE by its Java home, Javadoc directory, version and JRE-only
 * flag, plus the display names, label and manuallySet flag used by the code editor model. Each
 * setter passes the old and new value to notifyStringChange or notifyBooleanChange before
 * assigning, so the notification can carry both values. readSettings and writeSettings handle only
 * the four core values after the base class has handled its own; the editor names, the label and
 * manuallySet are not read or written there. One object serves ClassPathBuilder, Named and
 * EditorModel, and the as* methods return it typed as each of these.
 */
package com.zendeno.export;

import com.welneria.codeeditor.config.EditorModel;
import com.welneria.common.jvm.model.ClassPathBuilder;
import com.welneria.framework.selection.Named;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.settings.IdentifiedItem;
import com.zendeno.settings.AbstractPathSettings;

import org.jdom2.Element;

public class JdkInstallation extends IdentifiedItem implements ClassPathBuilder, Named, EditorModel {
    public static final String TYPE_JDK = "jdk";
    private static final String KEY_JAVA_HOME = "javaHome";
    private static final String KEY_JAVADOC_DIRECTORY = "javadocDirectory";
    private static final String KEY_VERSION = "version";
    private static final String KEY_JRE_ONLY = "jreOnly";

    private String javaHome = "";
    private String javadocDirectory = "";
    private String version = "";
    private boolean jreOnly;
    private String editorName = "";
    private String fullEditorName = "";
    private String jdkLabel = "";
    private boolean manuallySet;

    @Override
    protected String defaultName() {
        return "";
    }

    @Override
    public String getJavaHome() {
        return javaHome;
    }

    @Override
    public void setJavaHome(final String javaHome) {
        notifyStringChange(KEY_JAVA_HOME, this.javaHome, javaHome);
        this.javaHome = javaHome;
    }

    @Override
    public String getJavadocDirectory() {
        return javadocDirectory;
    }

    @Override
    public void setJavadocDirectory(final String javadocDirectory) {
        notifyStringChange(KEY_JAVADOC_DIRECTORY, this.javadocDirectory, javadocDirectory);
        this.javadocDirectory = javadocDirectory;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(final String version) {
        notifyStringChange(KEY_VERSION, this.version, version);
        this.version = version;
    }

    @Override
    public boolean isJreOnly() {
        return jreOnly;
    }

    @Override
    public void setJreOnly(final boolean jreOnly) {
        notifyBooleanChange(KEY_JRE_ONLY, this.jreOnly, jreOnly);
        this.jreOnly = jreOnly;
    }

    @Override
    public String getId() {
        // The id is the key kept by IdentifiedItem, so getId and getKey return the same value.
        return getKey();
    }

    // The code editor's names for the Java home and the JRE flag.
    @Override
    public String getHomePath() {
        return getJavaHome();
    }

    @Override
    public void setHomePath(final String homePath) {
        setJavaHome(homePath);
    }

    @Override
    public boolean isJre() {
        return isJreOnly();
    }

    @Override
    public void setJre(final boolean jre) {
        setJreOnly(jre);
    }

    @Override
    public String getEditorName() {
        return editorName;
    }

    @Override
    public void setEditorName(final String editorName) {
        notifyStringChange("editorName", this.editorName, editorName);
        this.editorName = editorName;
    }

    @Override
    public String getFullEditorName() {
        return fullEditorName;
    }

    @Override
    public void setFullEditorName(final String fullEditorName) {
        notifyStringChange("fullEditorName", this.fullEditorName, fullEditorName);
        this.fullEditorName = fullEditorName;
    }

    @Override
    public String getJdkLabel() {
        return jdkLabel;
    }

    @Override
    public void setJdkLabel(final String jdkLabel) {
        notifyStringChange("jdkLabel", this.jdkLabel, jdkLabel);
        this.jdkLabel = jdkLabel;
    }

    @Override
    public boolean isManuallySet() {
        return manuallySet;
    }

    @Override
    public void setManuallySet(final boolean manuallySet) {
        notifyBooleanChange("manuallySet", this.manuallySet, manuallySet);
        this.manuallySet = manuallySet;
    }

    /**
     * A copy with the same id, so the copy stands for the same JDK.
     */
    @Override
    public JdkInstallation copy() {
        try {
            // Relies on clone from the superclass chain. A CloneNotSupportedException is turned
            // into an unchecked IllegalStateException, so copy needs no throws clause.
            return (JdkInstallation) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void readSettings(final Element element) {
        // The base class reads its own values first. The four JDK values are then read with the
        // current fields as their defaults.
        super.readSettings(element);

        javaHome = readString(element, KEY_JAVA_HOME, javaHome);

        javadocDirectory = readString(element, KEY_JAVADOC_DIRECTORY, javadocDirectory);

        version = readString(element, KEY_VERSION, version);

        jreOnly = readBoolean(element, KEY_JRE_ONLY, jreOnly);

    }

    @Override
    public void writeSettings(final Element element) {
        super.writeSettings(element);

        // The three strings are written with writeAttribute and the flag with writeBoolean, after
        // the base class has written its own values.
        writeAttribute(element, KEY_JAVA_HOME, javaHome);
        writeAttribute(element, KEY_JAVADOC_DIRECTORY, javadocDirectory);
        writeAttribute(element, KEY_VERSION, version);
        writeBoolean(element, KEY_JRE_ONLY, jreOnly);

    }

    public JdkInstallation asJdk() {
        // Calls super.self() rather than self(). self() is overridden below to return asJdk(), so
        // calling it here would recurse without end.
        return (JdkInstallation) super.self();
    }

    @Override
    protected AbstractPathSettings self() {
        return asJdk();
    }

    /**
     * Returns the same object typed as XmlSettings.
     */
    public XmlSettings asModelObject() {
        return asJdk();
    }

    @Override
    public ClassPathBuilder asClassPathBuilder() {
        return asJdk();
    }
}


// Local Variables:
// c-basic-offset: 4
// tab-width: 8
// End:
