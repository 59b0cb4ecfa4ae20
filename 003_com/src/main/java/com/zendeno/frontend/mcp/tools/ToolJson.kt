package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.ProfilerMcpServer
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import kotlin.math.abs
import tools.jackson.core.JsonGenerator

/**
 * Shared helpers for reading tool arguments and for writing tool results as JSON.
 */

/** Returns the argument [name] as a string, or null when it is absent. */
internal fun CallToolRequest.stringArg(name: String): String? =
	arguments()[name]?.toString()

/**
 * Throws MissingArgumentException when the argument is absent; any present value is accepted as
 * its string form.
 */
internal fun CallToolRequest.requireStringArg(name: String): String =
	stringArg(name) ?: throw MissingArgumentException("'$name' not provided")

/** Returns the argument [name] as a long, or null when it is absent or not a number. */
internal fun CallToolRequest.longArg(name: String): Long? =
	stringArg(name)?.toLongOrNull()

/**
 * Throws the same "not provided" message both when the argument is absent and when it does not
 * parse as a long.
 */
internal fun CallToolRequest.requireLongArg(name: String): Long =
	longArg(name) ?: throw MissingArgumentException("'$name' not provided")

/** Returns true only when the argument [name] is present and equals `true` (ignoring case). */
internal fun CallToolRequest.booleanArg(name: String): Boolean =
	java.lang.Boolean.parseBoolean(stringArg(name))

/** Builds a JSON string by handing a [JsonGenerator] to [block]. */
internal inline fun buildJson(block: JsonGenerator.() -> Unit): String {
	val writer = StringWriter()
	// The generator is closed by use before reading the writer, so all buffered output is flushed
	// into it first.
	ProfilerMcpServer.jsonMapper.createGenerator(writer).use { gen ->
		gen.writeStartObject()
		// The block writes fields only; the enclosing object start and end are always added here.
		gen.block()
		gen.writeEndObject()
	}
	return writer.toString()
}

internal fun JsonGenerator.writeNonZeroLong(name: String, value: Long?) {
	if (value != null && value != 0L) writeNumberProperty(name, value)
}

internal fun JsonGenerator.writeLongIfPresent(name: String, value: Long?) {
	if (value != null) writeNumberProperty(name, value)
}

internal fun JsonGenerator.writeDecimalIfPresent(name: String, value: BigDecimal?) {
	if (value != null) writeNumberProperty(name, value)
}

internal fun JsonGenerator.writeBooleanIfPresent(name: String, value: Boolean?) {
	if (value != null) writeBooleanProperty(name, value)
}

internal fun JsonGenerator.writeStringIfPresent(name: String, value: String?) {
	if (value != null) writeStringProperty(name, value)
}

/** Writes `<name>Nanos`/`<name>Micros`/`<name>Millis`/`<name>Seconds` for durations. */
internal fun JsonGenerator.writeDurationProperty(name: String, value: Long?) {
	if (value == null) return
	when {
		// Thresholds keep at least two significant digits after scaling: 25_000_000_000 ns becomes
		// 25 seconds, 15_000_000 ns becomes 15 millis, 12_000 ns becomes 12 micros.
		value > 20_000_000_000L -> writeNumberProperty("${name}Seconds", divideRounded(value, 1_000_000_000L))
		value > 10_000_000L     -> writeNumberProperty("${name}Millis", divideRounded(value, 1_000_000L))
		value > 10_000L         -> writeNumberProperty("${name}Micros", divideRounded(value, 1_000L))
		else                    -> writeNumberProperty("${name}Nanos", value)
	}
}

/**
 * Rounds half up for non-negative values, e.g. divideRounded(1_500_000, 1_000_000) = 2; negative
 * values round toward zero after the offset.
 */
internal fun divideRounded(value: Long, divisor: Long): Long =
	(value + divisor / 2) / divisor

internal fun JsonGenerator.writeNonBlankString(name: String, value: String?) {
	if (!value.isNullOrBlank()) writeStringProperty(name, value)
}

internal fun JsonGenerator.writeNonZeroInt(name: String, value: Int?) {
	if (value != null && value != 0) writeNumberProperty(name, value)
}

/**
 * Writes a numeric field. Magnitudes above 50 are written as whole numbers; smaller values are
 * rounded to one decimal when `> 2` and to two decimals otherwise, with trailing zeros stripped
 * (zero is written as `0`). Infinite float/double values are written as a float.
 */
internal fun JsonGenerator.writeNumberField(name: String, value: Number?) {
	if (value == null) return
	writeName(name)
	// Infinity cannot become a BigDecimal, so it is written as a float instead.
	if ((value is Double && value.isInfinite()) || (value is Float && value.isInfinite())) {
		writeNumber(value.toFloat())
		return
	}
	writeNumber(value.toRoundedDecimal())
}

internal fun Number.toRoundedDecimal(): BigDecimal {
	// The magnitude check uses toLong(), which truncates, so 50.9 keeps its decimals while 51.2
	// becomes 51.
	if (abs(toLong()) > 50) return BigDecimal.valueOf(toLong())
	// Example: 3.14159 becomes 3.1 and 1.2345 becomes 1.23; 0.50 is stripped to 0.5.
	val scale = if (abs(toDouble()) > 2.0) 1 else 2
	return BigDecimal.valueOf(toDouble())
		.setScale(scale, RoundingMode.HALF_UP)
		.stripTrailingZeros()
}

/** Formats an epoch-millisecond value as an ISO-8601 instant. */
internal fun formatEpochMillis(millis: Long): String =
	Instant.ofEpochMilli(millis).toString()

/**
 * Writes the change fields for a hotspot entry: with a baseline, the change and its
 * classification or percentage against the baseline; without one, the current value, the
 * optional count and its share of [total].
 */
internal fun JsonGenerator.writeChangeFields(
	change: Long,
	baseline: Long,
	count: Long?,
	hasBaseline: Boolean,
	total: Long?,
	isHeapObjectCount: Boolean,
) {
	if (hasBaseline) {
		writeNumberProperty(if (isHeapObjectCount) "samplesChange" else "microsChange", change)
		// Checked in order: a zero baseline means "added" even when change is also zero; baseline
		// == -change means the value fell to zero.
		when (baseline) {
			0L       -> writeStringProperty("changeType", "added")
			-change  -> writeStringProperty("changeType", "removed")
			else     -> {
				writeNumberProperty(if (isHeapObjectCount) "baselineSamples" else "baselineMicros", baseline)
				writePercent(change, baseline, "percentChange")
			}
		}
		// Omitted when the count is null or did not change.
		writeNonZeroLong("countChange", count)
	} else {
		val samplesName = samplesOrMicrosName(isHeapObjectCount)
		writeNumberProperty(samplesName, change)
		writeLongIfPresent("count", count)
		// Without a total only the raw value and count are written.
		total?.let { writePercent(change, it) }
	}
}

/** Baseline total field-name — `"baselineTotalSamples"` or `"baselineTotalMicros"`. */
internal fun baselineTotalFieldName(isSamples: Boolean): String =
	if (isSamples) "baselineTotalSamples" else "baselineTotalMicros"

/** JSON field-name for a subsystem total — `"totalSamples"` or `"totalMicros"`. */
internal fun totalFieldName(isSamples: Boolean): String =
	if (isSamples) "totalSamples" else "totalMicros"

/** JSON field-name for a value — `"samples"` or `"micros"`. */
internal fun samplesOrMicrosName(isSamples: Boolean): String =
	if (isSamples) "samples" else "micros"

/** Writes `"<field>" = 100 * part / total`; skipped when either is null or total is 0. */
internal fun JsonGenerator.writePercent(part: Long?, total: Long?, field: String = "percent") {
	if (part == null || total == null || total == 0L) return
	// Float arithmetic avoids Long overflow of part * 100; e.g. 25 of 200 gives 12.5.
	writeNumberField(field, part * 100.0f / total)
}

/**
 * When `items.size > n`, prefixes [name] with `top<n>` — `"callers"` → `"top25Callers"`.
 */
internal fun prefixTopN(name: String, items: Collection<*>, n: Int): String =
	if (items.size > n) "top$n${name.first().uppercase()}${name.drop(1)}" else name
