/*
 * Resolves each LazyField of a group by name among the fields declared on exactly the given class,
 * when run as a privileged action.
 */
package com.zendeno.agent.probe.hibernate;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class FieldLoader implements PrivilegedExceptionAction {
    final LazyField[] fields;
    final Class<?> type;
    final CriteriaRenderer owner;

    FieldLoader(CriteriaRenderer owner, LazyField[] fields, Class<?> type) {
        this.owner = owner;
        this.fields = fields;
        this.type = type;
    }

    public Object run() throws Exception {
        for (LazyField lazyField : fields) {
            try {
                Field field = type.getDeclaredField(lazyField.name);
                // setAccessible lets readValue read private fields; any failure leaves that
                // LazyField's field null, so later reads throw.
                field.setAccessible(true);
                lazyField.field = field;
            } catch (Throwable t) {
                // fields that cannot be found are left unresolved
            }
        }
        return null;
    }
}
