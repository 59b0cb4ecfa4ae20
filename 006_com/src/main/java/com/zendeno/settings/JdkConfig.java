/*
 * Describes one JDK installation (its home, javadoc directory, version and whether it is only a
 * JRE) on top of the id handling inherited from IdentifiedItem. Each setter fires a property
 * change carrying the old and new value before it assigns the field, using the attribute name as
 * the property name. readFrom and writeTo call the superclass first, then handle the four fields
 * as attributes on the same element.
 */
package com.zendeno.settings;

import com.welneria.editor.settings.JavaOptions;
import com.welneria.framework.settings.Settings;
import com.zendeno.session.IdentifiedItem;

import org.jdom2.Element;

public class JdkConfig extends IdentifiedItem implements JavaOptions, Settings
{
    public static final String JDK_TYPE = "jdk";

    /**
     * These names serve both as XML attribute names and as property names in change events, so
     * renaming one changes both.
     */
    private static final String JAVA_HOME_ATTRIBUTE = "javaHome";
    private static final String JAVADOC_DIRECTORY_ATTRIBUTE = "javadocDirectory";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String JRE_ONLY_ATTRIBUTE = "jreOnly";

    private String javaHome = "";
    private String javadocDirectory = "";
    private String version = "";
    private boolean jreOnly = false;

    @Override
    protected String getDefaultName()
    {
        return "";
    }

    @Override
    public String getJavaHome()
    {
        return javaHome;
    }

    @Override
    public void setJavaHome(String javaHome)
    {
        firePropertyChange(JAVA_HOME_ATTRIBUTE, this.javaHome, javaHome);
        this.javaHome = javaHome;
    }

    @Override
    public String getJavadocDirectory()
    {
        return javadocDirectory;
    }

    @Override
    public void setJavadocDirectory(String javadocDirectory)
    {
        firePropertyChange(JAVADOC_DIRECTORY_ATTRIBUTE, this.javadocDirectory, javadocDirectory);
        this.javadocDirectory = javadocDirectory;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    @Override
    public void setVersion(String version)
    {
        firePropertyChange(VERSION_ATTRIBUTE, this.version, version);
        this.version = version;
    }

    @Override
    public boolean isJreOnly()
    {
        return jreOnly;
    }

    @Override
    public void setJreOnly(boolean jreOnly)
    {
        firePropertyChange(JRE_ONLY_ATTRIBUTE, this.jreOnly, jreOnly);
        this.jreOnly = jreOnly;
    }

    @Override
    public void readFrom(Element element)
    {
        // readFrom fires no property change events, unlike the setters, so listeners are not told
        // about values loaded here.
        super.readFrom(element);
        // Each field falls back to its current value when its attribute is absent, so reading an
        // element that holds only javaHome keeps the old version and javadoc path.
        javaHome = readString(element, JAVA_HOME_ATTRIBUTE, javaHome);
        javadocDirectory = readString(element, JAVADOC_DIRECTORY_ATTRIBUTE, javadocDirectory);
        version = readString(element, VERSION_ATTRIBUTE, version);
        jreOnly = readBoolean(element, JRE_ONLY_ATTRIBUTE, jreOnly);
    }
    
    @Override
    public void writeTo(Element element)
    {
        // The superclass writes its attributes first. The names used here must differ from those,
        // since both land on the same element and a repeated attribute name would overwrite the
        // earlier value.
        super.writeTo(element);
        writeAttribute(element, JAVA_HOME_ATTRIBUTE, javaHome);
        writeAttribute(element, JAVADOC_DIRECTORY_ATTRIBUTE, javadocDirectory);
        writeAttribute(element, VERSION_ATTRIBUTE, version);
        writeAttribute(element, JRE_ONLY_ATTRIBUTE, jreOnly);
    }
}
