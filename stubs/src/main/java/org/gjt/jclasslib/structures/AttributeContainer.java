// Stand-in for the jclasslib library's AttributeContainer (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * A structure that carries attributes: the class file, its fields and methods, and the Code
 * attribute.
 */
public interface AttributeContainer {

    AttributeInfo[] getAttributes();

    /** The first attribute of exactly or a subclass of the given class, or null. */
    default <T extends AttributeInfo> T findAttribute(Class<T> attributeClass) {
        for (AttributeInfo attribute : getAttributes()) {
            if (attributeClass.isInstance(attribute)) {
                return attributeClass.cast(attribute);
            }
        }
        return null;
    }

    /** The same lookup for Kotlin callers that pass a KClass. */
    default <T extends AttributeInfo> T findAttribute(KClass<T> attributeClass) {
        return findAttribute(JvmClassMappingKt.getJavaClass(attributeClass));
    }
}
