package com.welneria.ssh.config;

import com.welneria.framework.config.KeyedEnum;

/**
 * Remote connection type.
 */
public enum RemoteType implements KeyedEnum {

	/**
	 * Each constant supplies its label through an override, so the label is fetched on every
	 * toString call, not once.
	 */
	SSH("ssh") {
		@Override
		protected String getLabel() {
			return SshMessages.getString("remote.type.ssh.tunnel.radio");
		}

        /* (non-Javadoc)
         * @see KeyedEnum#getEnumValues()
         */
        @Override
        public Enum[] getEnumValues() {
            // Each override just returns the same array as the shared method, so all three
            // constants list every type.
            return super.allValues();
        }
	},
	LOCAL("local") {
		@Override
		protected String getLabel() {
			return SshMessages.getString("remote.type.local.radio");
		}

        @Override
        public Enum[] getEnumValues() {
            return super.allValues();
        }
	},
	UNSECURE("direct") {
		@Override
		protected String getLabel() {
			return SshMessages.getString("remote.type.unsecure.radio");
		}

        @Override
        public Enum[] getEnumValues() {
            return super.allValues();
        }
	};
	
	private final String key;

    /**
     * Create new remote type.
     * @param key The remote type key.
     */
    RemoteType(String key) {
		// The key is what gets persisted; the label is only for display.
		this.key = key;
	}
	
	/** @return The label of this type. */
	protected abstract String getLabel();

    /* (non-Javadoc)
     * @see KeyedEnum#getKey()
     */
    @Override
    public String getKey() {
        return key;
    }

    /** @return All values of this type. */
    public RemoteType[] allValues() {
        return values();
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return getLabel();
    }

    /* (non-Javadoc)
     * @see KeyedEnum#getEnumValues()
     */
    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
