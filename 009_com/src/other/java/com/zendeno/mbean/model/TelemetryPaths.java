/*
 * Static helpers that check and encode the ancestry of a telemetry value as a slash-separated
 * path. A ValueFamily supplies each value's parent. Validation walks up that chain, while
 * buildPath collects it root first and escapes names so that lastSegmentName can recover the leaf
 * name.
 */
package com.zendeno.mbean.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

import com.zendeno.agent.mbean.TabularTypes;

public class TelemetryPaths {
	private TelemetryPaths() {
	}

	/**
	 * Validates the telemetry bits.
	 *
	 * @return {@code null}, or an error message if the telemetry configuration is invalid.
	 */
	public static <T extends Telemetry> String validateTelemetry(T telemetry, ValueFamily<T> family) {
		OpenType<?> openType = telemetry.getOpenType();
		// Only the leaf's own type must be numeric. The loop below then checks the leaf and every
		// ancestor for disallowed container types.
		if (!OpenTypes.isNumberType(openType))
			return MBeanMessages.getMessage("only.number.values");

		// walk up the parents: only map-like tabular types are allowed, arrays are not
		while (telemetry != null) {
			openType = telemetry.getOpenType();
			if (openType instanceof TabularType) {
				if (!TabularTypes.isMapType(openType))
					return MBeanMessages.getMessage("tabular.types.for.custom.telemetries");
			} else if (openType instanceof ArrayType) {
				return MBeanMessages.getMessage("arrays.for.custom.telemetries");
			}
			telemetry = family.getParent(telemetry);
		}
		return null;
	}

	public static <T extends Telemetry> String buildPath(T telemetry, ValueFamily<T> family) {
		List<T> chain = collectChain(telemetry, family);

		StringBuilder builder = new StringBuilder();
		Telemetry parent = null;
		for (Telemetry t : chain) {
			if (builder.length() > 0)
				builder.append("/");
			// Backslashes are doubled before slashes are escaped, so a name a/b becomes a\/b and a
			// literal backslash becomes \\, which keeps separators unambiguous.
			builder.append(t.getName().replace("\\", "\\\\").replace("/", "\\/"));

			if (parent != null) {
				OpenType<?> openType = parent.getOpenType();
				// Below a map-style table parent, the name of the row's non-index item is appended
				// after the child's key. For example, key k in a table with items key and value
				// yields .../k/value.
				if (TabularTypes.isMapType(openType)) {
					TabularType tabularType = (TabularType) openType;
					CompositeType rowType = tabularType.getRowType();
					List<String> pause = new ArrayList<String>(rowType.keySet());
					pause.remove(tabularType.getIndexNames().get(0));
					builder.append('/').append(pause.get(0));
				}
			}
			parent = t;
		}

		return builder.toString();
	}

	private static <T extends Telemetry> List<T> collectChain(T telemetry, ValueFamily<T> family) {
		List<T> list = new ArrayList<T>();
		while (telemetry != null) {
			list.add(telemetry);
			telemetry = family.getParent(telemetry);
		}
		Collections.reverse(list);
		return list;
	}

	public static String lastSegmentName(String path) {
		path = lastSegment(path);
		// Reverses buildPath's escaping on the text after the last slash.
		return path.replace("\\/", "/").replace("\\\\", "\\");
	}

	private static String lastSegment(String path) {
		int pos = path.lastIndexOf('/');
		if (pos > -1)
			return path.substring(pos + 1);
		else
			return path;
	}
}
