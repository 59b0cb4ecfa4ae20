/*
 * Lists the three ways configuration is synchronized (manually, by copying the config file to a
 * directory, or by running a command), each with a value string and a label returned by toString.
 */
package com.zendeno.launch;

import com.common.base.options.EnumOption;

public enum SyncMode implements EnumOption<SyncMode> {

	MANUAL("1", "Manual synchronization"),
	COPY  ("2", "Copy config file to directory"),
	COMMAND("3", "Execute command");
	
	private String value;
	private String label;
	
	private SyncMode(String value, String label) {
		this.value = value;
		this.label = label;
	}
	
	@Override
	public String getValue() {
		return value;
	}

	@Override
	public SyncMode[] getValues() {
		return values();
	}

    @Override
    public String toString() {
        return label;
    }

}
