/*
 * Describes one way an object is referenced in a heap snapshot: a ReferenceKind, a primary id (a
 * class or thread id, depending on the kind), a secondary id (a method id for frame kinds) and a
 * field or slot index. describe turns this into a Label by looking the ids up in class, method and
 * thread maps, and it caches the result only when a class map was supplied. resolveValue and
 * getLocation map field references back to the class that declares the field. equals and hashCode
 * cover the kind, both ids and the index, so descriptors can be used as map keys.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferenceDescriptor {
	private ReferenceKind type;
	protected Long id;
	private Long secondaryId;
	private int index;
	/**
	 * Filled only by describe when a class map is given. set and copyFrom leave it untouched, and
	 * equals and hashCode ignore it.
	 */
	private Label cachedDescription;

	public ReferenceDescriptor() {
	}

	public ReferenceDescriptor(ReferenceKind type, int index) {
		this.index = index;
		this.type = type;
	}

	public ReferenceDescriptor(ReferenceKind type, Long id, Long secondaryId, int index) {
		this.type = type;
		this.id = id;
		this.secondaryId = secondaryId;
		this.index = index;
	}

	/**
	 * Overwrites all four identity fields in place and returns this, so one instance can be
	 * refilled and chained.
	 */
	public ReferenceDescriptor set(ReferenceKind type, Long id, Long secondaryId, int index) {
		this.type = type;
		this.id = id;
		this.index = index;
		this.secondaryId = secondaryId;
		return this;
	}

	public ReferenceDescriptor copyFrom(ReferenceDescriptor rd) {
		return set(rd.getType(), rd.getId(), rd.getSecondaryId(), rd.getIndex());
	}

	public ReferenceKind getType() {
		return this.type;
	}

	public Long getId() {
		return this.id;
	}

	public int getIndex() {
		return this.index;
	}

	public Long getSecondaryId() {
		return this.secondaryId;
	}

	/**
	 * True for any kind that ReferenceKind reports as a GC root; ReferenceEntry.isCountable
	 * delegates here.
	 */
	public boolean isWeak() {
		return getType().isGcRoot();
	}

	public boolean isInstances() {
		return getType() == ReferenceKind.INSTANCES;
	}

	/**
	 * When classMap is null, the freshly built label is returned without being cached, so a
	 * class-less description (such as toString's) never hides a later, fuller one.
	 */
	public Label describe(ClassLookup classMap, Map methodMap, Map threadMap) {
		if (this.cachedDescription == null) {
			Label description = buildDescription(classMap, methodMap, threadMap);
			if (classMap == null) {
				return description;
			}
			this.cachedDescription = description;
		}
		return this.cachedDescription;
	}

	/**
	 * No maps are passed, so unless a description is already cached, class names come out as
	 * "<unknown class>" and the thread and method parts come out empty.
	 */
	public String toString() {
		return describe(null, null, null).getText();
	}

	/**
	 * Class-keyed kinds look id up directly, so id must be non-null. For INSTANCE_FIELD, the
	 * result is the class that declares field index, or the id's own class when its field list is
	 * null. All other kinds yield null.
	 */
	public HeapClassData resolveValue(ClassLookup classMap) {
		switch (getType()) {
			case CONSTANT:
			case STATIC_FIELD:
			case CLASS_ARRAY_CONTENT:
			case INSTANCES:
			case CLASS_LOADER:
			case INTERFACES:
			case SUPERCLASS:
				return (HeapClassData) classMap.get(this.id.longValue());
			case INSTANCE_FIELD:
				HeapClassData clz = this.id == null ? null : (HeapClassData) classMap.get(this.id.longValue());
				if (clz == null) {
					return null;
				}
				ArrayList allInstanceFields = clz.getAllInstanceFields();
				if (allInstanceFields != null) {
					HeapFieldDescriptor fd = (HeapFieldDescriptor) allInstanceFields.get(this.index);
					return fd.getDefiningClass();
				}
				return clz;
		}

		return null;
	}

	/**
	 * A static or instance field with a known class and an in-range index is named by its
	 * declaring class id and field name. Every other case (unknown class, null field list, bad
	 * index, other kinds) falls back to the kind and the raw id.
	 */
	public NamedReferenceClass getLocation(ClassLookup classMap) {
		if ((this.type == ReferenceKind.STATIC_FIELD) || (this.type == ReferenceKind.INSTANCE_FIELD)) {
			HeapClassData clz = classMap == null ? null : (HeapClassData) classMap.get(this.id.longValue());
			if (clz != null) {
				List fields = this.type == ReferenceKind.STATIC_FIELD ? clz.getStaticFields()
						: clz.getAllInstanceFields();
				if ((fields != null) && (this.index >= 0) && (this.index < fields.size())) {
					HeapFieldDescriptor fd = (HeapFieldDescriptor) fields.get(this.index);
					return new NamedReferenceClass(this.type, Long.valueOf(fd.getDefiningClass().getClassId()),
							fd.getName());
				}
			}
		}
		return new NamedReferenceClass(this.type, this.id);
	}

	/**
	 * Only field-valued kinds can match. The check compares kind, class id and field index and
	 * ignores secondaryId; id must be non-null.
	 */
	public boolean isSameField(ReferenceDescriptor rd) {
		return (this.type.isFieldValue()) && (this.type == rd.type) && (this.id.equals(rd.id)) && (this.index == rd.index);
	}

	/**
	 * Collection-entry kinds produce both a plain text and a markup text. For class Foo these are
	 * "<kind> of Foo" and "{<kind>:bold} of Foo".
	 */
	private Label buildDescription(ClassLookup classMap, Map methodMap, Map threadMap) {
		if (this.type.isCollectionEntry()) {
			String clz = new StringBuilder().append(" of ").append(className(this.id, classMap)).toString();
			return new Label(new StringBuilder().append(this.type).append(clz).toString(),
					new StringBuilder().append("{").append(this.type).append(":bold}").append(clz).toString());
		}

		// Kinds with no case below fall through to the kind's own info label.
		switch (this.type) {
			case CONSTANT:
				return wrapDescription(className(this.id, classMap));
			case STATIC_FIELD:
				return describeField(this.id, this.index, true, classMap);
			case CLASS_LOADER:
			case INTERFACES:
			case SUPERCLASS:
				return wrapDescription(new StringBuilder().append("of ").append(className(this.id, classMap)).toString());
			case INSTANCE_FIELD:
				return describeField(this.id, this.index, false, classMap);
			case JNI_LOCAL:
			case JAVA_FRAME:
			case THREAD_OBJECT:
				return wrapDescription(describeWithThread(methodMap, threadMap));
			case NATIVE_STACK:
			case THREAD_BLOCK:
				return wrapDescription(describeOf(threadMap));
		}

		return this.type.getInfo();
	}

	/**
	 * Joins "of <thread>" and "in <method>" with a space only when both are present, and a zero id
	 * drops the "of " prefix. For example, thread main and a method in Worker gives "of main in
	 * Worker.run" followed by the argument list.
	 */
	private String describeWithThread(Map methodMap, Map threadMap) {
		String thread = new StringBuilder().append(this.id.longValue() == 0L ? "" : "of ")
				.append(threadName(this.id, threadMap)).toString();
		String method = describeMethod(this.secondaryId, methodMap);
		if ((thread.length() > 0) && (method.length() > 0))
			thread = new StringBuilder().append(thread).append(" ").toString();
		if (method.length() > 0)
			thread = new StringBuilder().append(thread).append("in ").append(method).toString();
		return thread;
	}

	private String describeOf(Map threadMap) {
		return new StringBuilder().append(this.id.longValue() == 0L ? "" : "of ")
				.append(threadName(this.id, threadMap)).toString();
	}

	/**
	 * The detail follows the kind's text after one space only when it is non-empty, so an empty
	 * detail leaves just the kind.
	 */
	private Label wrapDescription(String detail) {
		return new Label(new StringBuilder().append(this.type.toString())
				.append(detail.length() > 0 ? new StringBuilder().append(" ").append(detail).toString() : "")
				.toString());
	}

	private String className(Long classId, ClassLookup classMap) {
		HeapClassData clz = classMap == null ? null : (HeapClassData) classMap.get(classId.longValue());
		return clz == null ? "<unknown class>" : clz.getDisplayName();
	}

	/**
	 * Falls back in three steps: an unknown class, then a null field list ("class reference of X"
	 * for static fields, "reference of X" otherwise), then an out-of-range index. Otherwise it
	 * builds the plain and markup text side by side: the field name is bold, and a grey "(declared
	 * by ...)" suffix appears when the declaring class differs from classId.
	 */
	private Label describeField(Long classId, int index, boolean isStatic, ClassLookup classMap) {
		HeapClassData clz = classMap == null ? null : (HeapClassData) classMap.get(classId.longValue());
		if (clz == null) {
			return new Label("<unknown class>");
		}
		List fields = isStatic ? clz.getStaticFields() : clz.getAllInstanceFields();
		if (fields == null) {
			return new Label(
					new StringBuilder().append(isStatic ? "class " : "").append("reference of ").append(clz.getDisplayName())
							.toString());
		}
		if ((index < 0) || (index >= fields.size())) {
			return new Label(new StringBuilder().append("<unknown field>  of ").append(clz.getDisplayName()).toString());
		}
		HeapFieldDescriptor fd = (HeapFieldDescriptor) fields.get(index);

		StringBuffer buf = new StringBuffer();
		StringBuffer parseBuf = new StringBuffer();
		appendText(this.type.toString(), buf, parseBuf, null);
		appendText(" ", buf, parseBuf, null);
		appendText(fd.getName(), buf, parseBuf, "bold");
		appendText(" of ", buf, parseBuf, null);
		appendText(clz.getDisplayName(), buf, parseBuf, null);
		HeapClassData definingClass = fd.getDefiningClass();
		if (!classId.equals(definingClass.getClassId())) {
			appendText(" ", buf, parseBuf, null);
			appendText(
					new StringBuilder().append("(declared by ").append(definingClass.getDisplayName()).append(")").toString(),
					buf, parseBuf, "f:(128,128,128)");
		}
		return new Label(buf.toString(), parseBuf.toString());
	}

	/**
	 * The raw text goes into both buffers. With a command, the markup copy is wrapped as
	 * {text:command}, so "next" with "bold" becomes "{next:bold}".
	 */
	private void appendText(String text, StringBuffer unparseBuf, StringBuffer parseBuf, String parseCommand) {
		unparseBuf.append(text);
		if (parseCommand != null) {
			parseBuf.append('{');
		}
		parseBuf.append(text);
		if (parseCommand != null) {
			parseBuf.append(':');
			parseBuf.append(parseCommand);
			parseBuf.append('}');
		}
	}

	/**
	 * A null or zero method id, a missing map or an unknown id each yield an empty string.
	 * Otherwise the result is the declaring type's class name, a dot, the method name and the
	 * verbose argument list parsed from the signature.
	 */
	private static String describeMethod(Long methodId, Map methodMap) {
		if ((methodId == null) || (methodId.longValue() == 0L) || (methodMap == null)) {
			return "";
		}
		MethodInfo2 mi = (MethodInfo2) methodMap.get(methodId);
		if (mi == null) {
			return "";
		}
		String signature = mi.getMethodSignature();
		return new StringBuilder()
				.append(mi.getDeclaringType() == null ? "" : new StringBuilder().append(mi.getDeclaringType().getClassName())
						.append(".").toString()).append(mi.getMethodName())
				.append(SignatureParser.getVerboseArguments(signature)).toString();
	}

	/**
	 * A null or zero id, or a missing map, gives an empty name. An id that is absent from the map
	 * is shown as "<system thread>".
	 */
	private static String threadName(Long objectId, Map threadMap) {
		if ((objectId == null) || (objectId.longValue() == 0L) || (threadMap == null)) {
			return "";
		}
		ThreadInfo2 ti = (ThreadInfo2) threadMap.get(objectId);
		return ti == null ? "<system thread>" : ti.getThreadName();
	}

	/**
	 * True for exactly the eight class-keyed kinds that resolveValue handles. Thread, frame and
	 * native-stack kinds return false.
	 */
	public boolean hasIdentity() {
		return (this.type == ReferenceKind.INSTANCE_FIELD) || (this.type == ReferenceKind.CLASS_ARRAY_CONTENT)
				|| (this.type == ReferenceKind.CONSTANT) || (this.type == ReferenceKind.STATIC_FIELD)
				|| (this.type == ReferenceKind.INSTANCES) || (this.type == ReferenceKind.CLASS_LOADER)
				|| (this.type == ReferenceKind.SUPERCLASS) || (this.type == ReferenceKind.INTERFACES);
	}

	/**
	 * Requires the same runtime class, so a plain descriptor never equals a ReferenceStats. The id
	 * fields are compared null-safely.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (o.getClass() != getClass()))
			return false;

		ReferenceDescriptor refIndex = (ReferenceDescriptor) o;

		if (this.index != refIndex.index)
			return false;
		if (this.type != refIndex.type)
			return false;
		if (this.secondaryId != null ? !this.secondaryId.equals(refIndex.secondaryId)
				: refIndex.secondaryId != null) {
			return false;
		}
		return this.id != null ? this.id.equals(refIndex.id) : refIndex.id == null;
	}

	/**
	 * Mixes the kind, id, secondaryId and index with multiplier 29, the same fields equals
	 * compares. type must be non-null here.
	 */
	public int hashCode() {
		int result = this.type.hashCode();
		result = 29 * result + (this.id != null ? this.id.hashCode() : 0);
		result = 29 * result + (this.secondaryId != null ? this.secondaryId.hashCode() : 0);
		result = 29 * result + this.index;
		return result;
	}
}
