/*
 * Extends KeyBase with an attached Value, so two keys are equal only when KeyBase equality holds,
 * their classes match exactly and they hold the very same Value instance.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.util.KeyBase;

public class KeyedValue extends KeyBase {
    private Value value;

    /**
     * Returns this so the value can be set while building the key.
     */
    public KeyedValue setValue(Value value) {
        this.value = value;
        return this;
    }
    
    public Value getValue() {
        return value;
    }    

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        final KeyedValue other = (KeyedValue) obj;
        if (this.value != other.value) {
            return false;
        }

        return super.equals(obj);
    }

    public int hashCode() {
        return 31 * super.hashCode() + (this.value != null ? this.value.hashCode() : 0);
    }
}
