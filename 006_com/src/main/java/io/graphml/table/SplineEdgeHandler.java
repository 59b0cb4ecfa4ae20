/*
 * Gives its Bezier edge serializer base the element name "SplineEdge", a fixed namespace, and a
 * target class that is loaded by name once and cached statically.
 */
package io.graphml.table;

public class SplineEdgeHandler extends BezierEdgeSerializer {

	public Class getTargetClass() {
		return splineEdgeClass == null ? (splineEdgeClass = loadClass("b.j.ue")) : splineEdgeClass;
	}

	public String getElementName() {
		return "SplineEdge";
	}

	public String getNamespaceUri() {
		return "http://www.yworks.com/xml/graphml";
	}

	static Class splineEdgeClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
