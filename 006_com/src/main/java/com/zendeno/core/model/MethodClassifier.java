package com.zendeno.core.model;

import com.zendeno.core.filter.ProfileType;

/**
 * Tells how the call tree filters treat a class, by its name.
 */
public interface MethodClassifier {
    ProfileType classify(String className);
}
