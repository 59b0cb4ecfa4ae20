/*
 * Reads class records from the agent stream and files each one in three lookups and, when it
 * should be displayed, in a package tree. Each record goes into classesById by class id, and into
 * classesByName and classesByLoader under the start and end addresses of a shared Range. Ids that
 * arrive while already present are collected in loadedIds. Every record then goes through
 * insertClass, which drops primitives, lambda and method handle forms, and special provenances. It
 * splits the rest on dots into package nodes and a leaf. The trees are updated once after each
 * batch. The registry can only be read; write throws.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.comm.data.tree.ArrayClassTreeNode;
import com.zendeno.core.comm.data.tree.ClassTreeNode;
import com.zendeno.core.comm.data.tree.ProfilingTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

/**
 * Classes received from the agent, indexed in several ways and arranged in package trees for classes and arrays.
 */
public class ClassRegistry implements AgentSerializable, ClassDataSource {
    /**
     * This prefix is matched together with an offset check for BMH, DMH or MH directly after it,
     * so other classes in that package still reach the trees.
     */
    private static final String LAMBDA_FORM_PREFIX = "java.lang.invoke.LambdaForm$";

    private ClassLookup<ClassData> classesById = new ClassMap<ClassData>();
    private ClassLookup<ClassData> classesByName = new ClassMap<ClassData>();
    private ClassLookup<ClassData> classesByLoader = new ClassMap<ClassData>();
    /**
     * Holds the ids whose record came in while classesById already had that id; the newer record
     * then replaces the older one there.
     */
    private Collection<Long> loadedIds = new HashSet<Long>();
    private ProfilingTreeNode classTree = new ProfilingTreeNode();
    private ProfilingTreeNode arrayTree = new ProfilingTreeNode();

    @Override
    public ClassLookup<ClassData> getClasses() {
        return classesById;
    }

    @Override
    public ProfilingTreeNode getClassTree() {
        return classTree;
    }

    @Override
    public ProfilingTreeNode getArrayTree() {
        return arrayTree;
    }

    @Override
    public ClassLookup<ClassData> getClassesByName() {
        return classesByName;
    }

    @Override
    public ClassLookup<ClassData> getClassesByLoader() {
        return classesByLoader;
    }

    public Collection<Long> getLoadedIds() {
        return loadedIds;
    }

    @Override
    public void write(AgentDataOutput out, int modelVersion) throws IOException {
        // Only deserialisation is supported; any attempt to write the registry throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(AgentDataInput in, int modelVersion) throws IOException {
        // One Range is reused for all records: readFrom fills its two addresses, and they must be
        // used as keys before the next record overwrites them.
        ClassData.Range range = new ClassData.Range();
        // Each record is preceded by a marker byte; 1 means another record follows, and any other
        // value ends the batch.
        while (in.readByte() == 1) {
            ClassData classData = new ClassData(classesById);
            classData.readFrom(in, range);
            long classId = classData.getClassId();
            // The check has to come before the put below, otherwise every id would already be
            // present and be counted as loaded again.
            if (classesById.containsKey(classId)) {
                loadedIds.add(classId);
            }

            classesById.put(classId, classData);

            classesByName.put(range.startAddress, classData);
            classesByLoader.put(range.endAddress, classData);

            insertClass(classData);
        }

        // Both trees are updated once per batch rather than after every insertClass call.
        arrayTree.update();
        classTree.update();
    }

    /**
     * Passes every non-null class in classesById except the one with the given id back through
     * insertClass. A leaf name that already exists is handed to that node's addClass rather than
     * creating a new node. The trees are then updated as in read.
     */
    public void removeClassesExcept(long classId) {
        for (ClassData classData: classesById.values()) {
            if (classData != null && classData.getClassId() != classId) {
                insertClass(classData);
            }
        }

        arrayTree.update();
        classTree.update();
    }

    private void insertClass(ClassData classData) {
        boolean isArray;

        String className = classData.getClassName();
        // primitive types are not shown in the trees
        if (isPrimitiveDescriptor(className)) {
            return;
        }

        // Generated lambda classes, recognised by "$$Lambda" anywhere in the name, and LambdaForm
        // classes whose name continues with BMH, DMH or MH are kept out of the trees. They still
        // stay in the lookups filled by read.
        if (className.contains("$$Lambda") || (className.startsWith(LAMBDA_FORM_PREFIX) &&
                (className.startsWith("BMH", LAMBDA_FORM_PREFIX.length()) ||
                 className.startsWith("DMH", LAMBDA_FORM_PREFIX.length()) ||
                 className.startsWith("MH", LAMBDA_FORM_PREFIX.length())))) {
            return;
        }

        NodeKind provenance = classData.getProvenance();
        // Classes whose provenance is a special kind, or one of the three listed kinds, are left
        // out of the trees as well.
        if (NodeKind.isSpecialKind(provenance) ||
                provenance == NodeKind.CUMULATION_CLASS ||
                provenance == NodeKind.UNRECORDED ||
                provenance == NodeKind.FILTERED_STACK) {
            return;
        }

        // A name starting with '[' is an array descriptor; such classes go under arrayTree and are
        // split using getArrayTypeName instead of the raw descriptor.
        isArray = className.startsWith("[");

        ProfilingTreeNode treeNode;
        if (isArray) {
            treeNode = arrayTree;
            className = classData.getArrayTypeName();
        } else {
            treeNode = classTree;
        }

        // Every token except the last descends into, or creates, a package node; the last becomes
        // the leaf. For example "java.util.List" gives packages java and util with leaf List, and
        // a name without dots becomes a leaf directly under the root. StringTokenizer skips empty
        // tokens, and an empty name adds nothing.
        StringTokenizer tokenizer = new StringTokenizer(className, ".");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                treeNode = findOrAddPackage(treeNode, token);
            } else {
                addLeaf(classData, token, treeNode, isArray);
            }
        }
    }

    /**
     * Returns true only for a single character that is a JVM descriptor letter for a primitive
     * type or void. Longer names such as "Z1" or "[I" return false.
     */
    private boolean isPrimitiveDescriptor(String className) {
        if (className.length() != 1) {
            return false;
        }
        switch (className.charAt(0)) {
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'V':
            case 'Z':
                return true;
            default:
                return false;
        }
    }

    /**
     * First searches the children in order for a ProfilingTreeNode with exactly this name and
     * returns it. Otherwise it inserts the new node before the first ProfilingTreeNode whose name
     * sorts after it, or before the first child of another type, and appends it if neither exists.
     * For example, adding "beta" to children [alpha, gamma] inserts it at index 1.
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private ProfilingTreeNode findOrAddPackage(ProfilingTreeNode treeNode, String packageName) {
        int childCount = treeNode.getChildCount();

        for (int i = 0; i < childCount; i++) {
            TreeNode child = treeNode.getChildAt(i);
            if (!(child instanceof ProfilingTreeNode)) {
                continue;
            }
            ProfilingTreeNode profilingTreeNode = (ProfilingTreeNode) child;
            if (profilingTreeNode.getName().equals(packageName)) {
                return profilingTreeNode;
            }
        }

        boolean wasInserted = false;

        ProfilingTreeNode treeNodeNew = new ProfilingTreeNode(packageName);
        for (int j = 0; j < childCount; j++) {
            TreeNode child = treeNode.getChildAt(j);

            if (child instanceof ProfilingTreeNode) {
                ProfilingTreeNode profilingTreeNode = (ProfilingTreeNode) child;
                String nodePackageName = profilingTreeNode.getName();
                if (nodePackageName.compareTo(packageName) > 0) {
                    treeNode.insert(treeNodeNew, j);
                    wasInserted = true;
                    break;
                }
            } else {
                treeNode.insert(treeNodeNew, j);
                wasInserted = true;
                break;
            }
        }
        if (!wasInserted) {
            treeNode.add(treeNodeNew);
        }

        return treeNodeNew;
    }

    /**
     * A leaf name already present under this package is merged into the existing node through
     * addClass; a new leaf is appended at the end of the children, not sorted.
     */
    private void addLeaf(ClassData classData, String className, ProfilingTreeNode packageTreeNode, boolean array) {
        ClassTreeNode existing = packageTreeNode.findClassNode(className);

        if (existing != null) {
            existing.addClass(classData);
        } else {
            ClassTreeNode classTreeNode;
            if (array) {
                classTreeNode = new ArrayClassTreeNode(className, classData);
            } else {
                classTreeNode = new ClassTreeNode(className, classData);
            }

            packageTreeNode.add(classTreeNode);
        }
    }
}
