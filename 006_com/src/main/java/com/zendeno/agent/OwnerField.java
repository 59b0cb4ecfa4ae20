/*
 * Mutable holder for a reflected Field, which stays null until assigned.
 */
package com.zendeno.agent;

import java.lang.reflect.Field;

class OwnerField {
    Field ownerField;

    OwnerField() {
    }
}
