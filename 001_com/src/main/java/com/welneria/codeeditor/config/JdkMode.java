/*
 * Lists the three ways of choosing a JDK as labelled options, each with a stored id and an HTML
 * description, which the framework reads through getValues.
 */
package com.welneria.codeeditor.config;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.util.EnumValuesProvider;
import com.welneria.framework.util.OptionDescriptor;
import com.welneria.framework.util.Platform;

public enum JdkMode implements OptionDescriptor, EnumValuesProvider {
	AUTO(EditorConfigMessages.getString("jdk.mode.automatic.download.radio"),
		"auto", EditorConfigMessages.getHtml("jdk.mode.automatic.download",
		"A JDK with a major version number will be downloaded that is compatible with your Java project requirements.")),
	/**
	 * The description is formatted once, when the enum class is initialized, with the application
	 * name filling {0} and the running Java version filling {1}.
	 */
	RUNTIME_JRE(EditorConfigMessages.getString("jdk.mode.runtime.jre.radio"),
		"runtimeJre", EditorConfigMessages.getHtmlBuilder("jdk.mode.runtime.jre",
		"{0} will use the JRE that is used to run the {0} GUI. The Java version of that JRE is {1}.")
		.format(getProductName(), String.valueOf(Platform.JAVA_VERSION))),
	/**
	 * JDK has no description, so getDescription returns null for it.
	 */
	JDK(EditorConfigMessages.getString("jdk.mode.jdk.radio"), "jdk", null);

	private final String label;
	private final String id;
	private final String description;

	JdkMode(String label, String id, String description) {
		this.label = label;
		this.id = id;
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getId() {
		return id;
	}

	public JdkMode[] getModes() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Falls back to a fixed name when CommonApplicationServices.getInstance returns null.
	 */
	private static String getProductName() {
		CommonApplicationServices services = CommonApplicationServices.getInstance();
		return services == null ? "ZendeNo" : services.getApplicationName();
	}

	@Override
	public Enum[] getValues() {
		return getModes();
	}
}
