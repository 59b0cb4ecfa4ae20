/*
 * Holds one configured JDK entry: its home directory, Javadoc directory, version text and a
 * JRE-only flag, exposed through the generic accessor names of JavadocConfig and Named. Each
 * setter reports the old and new value to the inherited change notification before storing the new
 * value. readSettings and writeSettings persist the four values as attributes of an XML element,
 * after the inherited fields.
 */
package com.zendeno.settings3;

import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.framework.filedialog.Named;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.settings.IdentifiedItem;

import org.jdom2.Element;

public class JdkInfo extends IdentifiedItem implements JavadocConfig, Named {
    public static final String JDK_TYPE = "jdk";
    private static final String JAVA_HOME_KEY = "javaHome";
    private static final String JAVADOC_DIRECTORY_KEY = "javadocDirectory";
    private static final String VERSION_KEY = "version";
    private static final String JRE_ONLY_KEY = "jreOnly";
    private static final String DEFAULT_TEXT_1 = "";
    private static final String DEFAULT_TEXT_2 = "";
    private static final String DEFAULT_TEXT_3 = "";
    private static final boolean DEFAULT_FLAG = false;
    private String javaHome = "";
    private String javadocDirectory = "";
    private String version = "";
    private boolean jreOnly = false;
    @Override
    protected String defaultName() {
        return "";
    }
    public JdkInfo() {
    }
    /**
     * The JDK home, which the JDK selection panels read through this method.
     */
    @Override
    public String getTitle() {
        return this.javaHome;
    }

    /**
     * getUrl and getTitle both return the JDK home; outside readSettings, setUrl is the setter
     * that changes it.
     */
    @Override
    public String getUrl() {
        return this.javaHome;
    }
    @Override
    public void setUrl(String javaHome) {
        // The notification runs before the assignment so that it receives the previous home from
        // the field; swapping the two lines would report the new value as both old and new.
        this.notifyStringChange(JAVA_HOME_KEY, this.javaHome, javaHome);
        this.javaHome = javaHome;
    }
    /**
     * The accessor pairs map onto fields as follows: getName2 to the Javadoc directory,
     * getDirectory to the version text, and isRequired to the JRE-only flag.
     */
    @Override
    public String getName2() {
        return this.javadocDirectory;
    }
    @Override
    public void setName2(String javadocDirectory) {
        this.notifyStringChange(JAVADOC_DIRECTORY_KEY, this.javadocDirectory, javadocDirectory);
        this.javadocDirectory = javadocDirectory;
    }
    @Override
    public String getDirectory() {
        return this.version;
    }
    @Override
    public void setDirectory(String version) {
        this.notifyStringChange(VERSION_KEY, this.version, version);
        this.version = version;
    }
    @Override
    public boolean isRequired() {
        return this.jreOnly;
    }
    @Override
    public void setRequired(boolean jreOnly) {
        this.notifyBooleanChange(JRE_ONLY_KEY, this.jreOnly, jreOnly);
        this.jreOnly = jreOnly;
    }
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Each read passes the current field value as the fallback, so an attribute absent from
        // the element leaves that field unchanged instead of resetting it.
        this.javaHome = this.readString(element, JAVA_HOME_KEY, this.javaHome);
        this.javadocDirectory = this.readString(element, JAVADOC_DIRECTORY_KEY, this.javadocDirectory);
        this.version = this.readString(element, VERSION_KEY, this.version);
        this.jreOnly = this.readBoolean(element, JRE_ONLY_KEY, this.jreOnly);
    }
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        // Each attribute is written with the same default the field starts with, the empty string
        // or false, matching the initializers above.
        this.writeAttributeIfChanged(element, JAVA_HOME_KEY, this.javaHome, "");
        this.writeAttributeIfChanged(element, JAVADOC_DIRECTORY_KEY, this.javadocDirectory, "");
        this.writeAttributeIfChanged(element, VERSION_KEY, this.version, "");
        this.writeBooleanIfChanged(element, JRE_ONLY_KEY, this.jreOnly, false);
    }
    public JdkInfo self() {
        return (JdkInfo)super.self();
    }
    /**
     * duplicate, copy and getParent all return the result of the inherited self(), cast to
     * JdkInfo, so they share whatever object self() produces rather than building one here.
     */
    public AbstractPathSettings duplicate() {
        return this.self();
    }
    @Override
    public XmlSettings copy() {
        return this.self();
    }
    @Override
    public JavadocConfig getParent() {
        return this.self();
    }
}
