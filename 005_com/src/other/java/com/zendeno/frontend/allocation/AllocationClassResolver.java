/*
 * Turns a class selection into a filter of concrete class keys for one snapshot, and builds the
 * recording rate label. resolveClassSelection returns the selection unchanged when it has no
 * patterns, or when its first pattern has class id 0. Otherwise it loads the snapshot's classes
 * and collects keys. A primitive element name, or the element name <class>, maps to an array key
 * by type. Any other name is matched against the class registry. A name that matches nothing
 * raises an AssertionError.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.util.ArrayList;
import java.util.List;

public class AllocationClassResolver {
    public static ClassFilter resolveClassSelection(Snapshot snapshot, ClassFilter classSelection) {
        if (!classSelection.hasPatterns() || !AllocationClassResolver.hasAllocations(classSelection)) {
            return classSelection;
        }
        snapshot.loadClasses();
        ArrayList<ClassOrArrayKey> keys = new ArrayList<ClassOrArrayKey>(1);
        // Array names are handled in the [ ] form; the display-name lookup below compares the
        // converted string. For example, int[] becomes int[ ], and stripping three characters
        // leaves int, which gives the INT_ARRAY key.
        String className = classSelection.toString().replace("[]", "[ ]");
        // Primitive arrays are resolved by element type, other arrays by their class descriptor
        if (className.endsWith("[ ]")) {
            AllocationClassResolver.addArrayClass(className.substring(0, className.length() - 3), keys);
            if (keys.size() == 0) {
                // When no array key was produced, every class whose display name equals the
                // converted name is added.
                snapshot.getClassRegistry().forEachClassDesc(classDesc -> {
                    if (className.equals(classDesc.getDisplayName())) {
                        keys.add(new ClassOrArrayKey(HeapObjectType.INSTANCE, classDesc.getId()));
                    }
                });
            }
        } else {
            // Plain class names are compared with getName, not the display name; every matching
            // class becomes a key.
            snapshot.getClassRegistry().forEachClassDesc(classDesc -> {
                if (classDesc.getName().equals(className)) {
                    keys.add(new ClassOrArrayKey(HeapObjectType.INSTANCE, classDesc.getId()));
                }
            });
        }
        if (keys.size() == 0) {
            // This is an Error rather than an Exception, so catch blocks for Exception do not stop
            // it.
            throw new AssertionError((Object)("Cannot find class " + className));
        }
        return new ClassFilter(keys.toArray(new ClassOrArrayKey[0]), snapshot.getClassRegistry());
    }

    private static void addArrayClass(String className, List<ClassOrArrayKey> keys) {
        switch (className) {
            case "boolean": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.BOOLEAN_ARRAY));
                break;
            }
            case "byte": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.BYTE_ARRAY));
                break;
            }
            case "char": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.CHAR_ARRAY));
                break;
            }
            case "short": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.SHORT_ARRAY));
                break;
            }
            case "int": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.INT_ARRAY));
                break;
            }
            case "long": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.LONG_ARRAY));
                break;
            }
            case "float": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.FLOAT_ARRAY));
                break;
            }
            case "double": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.DOUBLE_ARRAY));
                break;
            }
            case "<class>": {
                keys.add(AllocationClassResolver.createArrayEntry(HeapObjectType.OBJECT_ARRAY));
            }
        }
    }

    private static ClassOrArrayKey createArrayEntry(HeapObjectType objectType) {
        // Array keys carry class id 0 and have their class description provider set to null.
        ClassOrArrayKey key = new ClassOrArrayKey(objectType, 0L);
        key.setClassDescProvider((ClassDescProvider)null);
        return key;
    }

    private static boolean hasAllocations(ClassFilter classSelection) {
        // Only the first pattern is examined; a class id of 0 leaves the selection unresolved.
        return classSelection.getPatterns()[0].getClassId() != 0L;
    }

    public static void appendRecordingLabel(StringBuilder result, int rate) {
        // For example, rate 10 fills the 0.allocations.label message with 1/10, while a rate of 1
        // or less uses all.allocations.label.
        if (rate > 1) {
            result.append(SnapshotMessages.getString("0.allocations.label", new Object[]{"1/" + rate}));
        } else {
            result.append(SnapshotMessages.getString("all.allocations.label"));
        }
    }
}
