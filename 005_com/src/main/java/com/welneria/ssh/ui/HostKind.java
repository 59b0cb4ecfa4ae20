package com.welneria.ssh.ui;

/** Kind of host for formatting outputs. */
public enum HostKind {
	/** Ordinary host */
	GENERIC(0),
	/** SOCKS proxy */
	SOCKS(1);

	/** Creates the enumeration.
	 * @param code integer code for use by message bundle */
	private HostKind(final int code) {
		// The code is passed as the {0,choice} argument of the validation messages, so GENERIC
		// must stay 0 and SOCKS must stay 1.
		this.code = code;
	}

	/** Gets the integer code for the kind of host.
	 * @return integer code for use in message bundle */
	public int getCode() {
		return code;
	}

	/** Integer code for the kind of host */
	private final int code;
}
