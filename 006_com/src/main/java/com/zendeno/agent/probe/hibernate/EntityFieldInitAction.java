/*
 * Resolves the reflective handles a HibernateProbe needs for save-or-update events and for
 * collection and entity actions, and stores each in a field of that probe. Classes are loaded
 * through the class loader of the intercepted object, so the application's Hibernate classes are
 * used. Class.forName is called with initialization enabled.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class EntityFieldInitAction implements PrivilegedExceptionAction {
    final Object thiz;
    final HibernateProbe interceptor;

    EntityFieldInitAction(HibernateProbe interceptor, Object thiz) {
        this.interceptor = interceptor;
        this.thiz = thiz;
    }

    public Object run() throws Exception {
        // A single try covers every step. A failure stops the remaining lookups, leaving handles
        // already assigned in place and later ones as they were, then reports through
        // ProbeHandler.
        try {
            String name = interceptor.getSaveOrUpdateEventClassName();
            Class saveOrUpdateEventClass = Class.forName(name, true, thiz.getClass().getClassLoader());
            // The entity field of the event class named by getSaveOrUpdateEventClassName.
            interceptor.entityIdField = saveOrUpdateEventClass.getDeclaredField("entity");
            interceptor.entityIdField.setAccessible(true);

            interceptor.entityClass = Class.forName(interceptor.getActionPackagePrefix() + "CollectionAction", true, thiz.getClass().getClassLoader());
            interceptor.entityNameField = interceptor.entityClass.getDeclaredField("collectionRole");
            interceptor.entityNameField.setAccessible(true);

            // When CollectionAction declares collection, only collectionOwnerField is set.
            // Otherwise the collection field is taken separately from CollectionUpdateAction and
            // CollectionRecreateAction. Exactly one of these two branches assigns its fields.
            try {
                interceptor.collectionOwnerField = interceptor.entityClass.getDeclaredField("collection");
                interceptor.collectionOwnerField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Class collectionUpdateActionClass = Class.forName(interceptor.getActionPackagePrefix() + "CollectionUpdateAction", true, thiz.getClass().getClassLoader());
                interceptor.collectionUpdateField = collectionUpdateActionClass.getDeclaredField("collection");
                interceptor.collectionUpdateField.setAccessible(true);
                Class collectionRecreateActionClass = Class.forName(interceptor.getActionPackagePrefix() + "CollectionRecreateAction", true, thiz.getClass().getClassLoader());
                interceptor.collectionRecreateField = collectionRecreateActionClass.getDeclaredField("collection");
                interceptor.collectionRecreateField.setAccessible(true);
            }

            // Handles from EntityAction: instance goes to entityKeyField and entityName goes to
            // collectionNameField. collectionNameField is assigned only after setAccessible
            // succeeds.
            interceptor.persistentCollectionClass = Class.forName(interceptor.getActionPackagePrefix() + "EntityAction", true, thiz.getClass().getClassLoader());
            interceptor.entityKeyField = interceptor.persistentCollectionClass.getDeclaredField("instance");
            interceptor.entityKeyField.setAccessible(true);
            Field field = interceptor.persistentCollectionClass.getDeclaredField("entityName");
            field.setAccessible(true);
            interceptor.collectionNameField = field;
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
        return null;
    }
}
