/*
 * Lists where trigger log output goes: standard output, standard error or a file. Each constant
 * has a localized label returned by toString and a fixed lowercase key used as its persisted
 * value.
 */
package com.zendeno.trigger;

import com.welneria.framework.model.KeyedOption;
import com.zendeno.config.Messages;

/**
 * Enumeration of possible targets for profiling log messages.
 * 
 */
public enum LogTarget implements KeyedOption {
	STDOUT(Messages.getString("log.target.stdout.radio"), "stdout"), STDERR(Messages.getString("log.target.stderr.radio"), "stderr"), FILE(Messages.getString("log.target.file.radio"), "file");

	private final String label;
	private final String key;

	private LogTarget(String label, String key) {
		this.label = label;
		this.key = key;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public String getKey() {
		return key;
	}

	public LogTarget[] getAll() {
		return values();
	}

	/**
	 * Returns every constant in declaration order, through getAll.
	 */
	@Override
	public Enum[] getValues() {
		return getAll();
	}
}
