/*
 * Ways to obtain the JDK: an automatic download, the runtime that runs the GUI, or an explicit
 * JDK. Each mode has a localized label, a key and a description.
 */
package com.welneria.b.b.settings;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.JavaVersionUtil;
import com.welneria.framework.listener.NamedEnum;
import com.welneria.ide.i18n.ResourceBundles;

public enum JdkMode implements Describable, NamedEnum {

	AUTO(ResourceBundles.getString("jdk.mode.automatic.download"), "auto", ResourceBundles.getText("jdk.mode.automatic.download", "A JDK with a major version number will be downloaded that is compatible with your Java project requirements.")),
	/**
	 * The description is formatted once, when the enum is initialized, with the application name
	 * and JavaVersionUtil.RUNTIME_VERSION. It keeps the values that were current on first use of
	 * JdkMode.
	 */
	RUNTIME_JRE(ResourceBundles.getString("jdk.mode.runtime.jre"), "runtimeJre", ResourceBundles.getFormat("jdk.mode.runtime.jre", "{0} will use the JRE that is used to run the {0} GUI. The Java version of that JRE is {1}.").format(getApplicationName(), String.valueOf(JavaVersionUtil.RUNTIME_VERSION))),
	/**
	 * JDK has no description, so describe() returns null for it.
	 */
	JDK(ResourceBundles.getString("jdk.mode.jdk"), "jdk", null);

	private final String label;
	private final String id;
	private final String description;

    JdkMode(String label, String id, String description) {
        this.label = label;
        this.id = id;
        this.description = description;
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getKey() {
        return id;
    }

    public JdkMode[] getModes() {
        return JdkMode.values();
    }
	
	/**
	 * Returns the localized label, so displaying the constant as text shows the label.
	 */
	@Override
	public String toString() {
		return label;
	}

    /**
     * Falls back to a fixed name when CommonApplicationServices.getInstance() returns null. The
     * call runs during constant initialization, so the instance state at that moment decides.
     */
    private static String getApplicationName() {
        CommonApplicationServices i4jServices = CommonApplicationServices.getInstance();
        return i4jServices == null ? "ZendeNo" : i4jServices.getApplicationName();
    }

    /**
     * Returns all constants in declaration order AUTO, RUNTIME_JRE, JDK for generic enum choosers.
     */
    @Override
    public Enum[] getValues() {
        return getModes();
    }
}
