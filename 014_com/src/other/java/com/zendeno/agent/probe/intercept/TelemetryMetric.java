/*
 * Describes one telemetry value: its annotation, whether it is relative, and the name and ASM
 * return type of the method that produces it. TelemetryRegistry assigns a decimal scale through
 * setScale, which also derives a power-of-ten multiplier. The reflective Method is either supplied
 * at construction or resolved lazily by name on a probe class. resetMethod clears it so the next
 * resolveMethod call looks it up again. The static helpers classify value types as numeric or
 * fractional and tell whether a format is plain.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.custom.base.AbstractProbe;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.objectweb.asm.Type;

public class TelemetryMetric {
    private final Telemetry telemetry;
    private final boolean relative;
    protected final String methodName;
    private final Type type;

    private int scale;
    private int multiplier;
    protected Method method;

    /**
     * Starts with scale 0 and multiplier 1, meaning values are used unscaled until setScale is
     * called.
     */
    public TelemetryMetric(Telemetry telemetry, boolean relative, String methodName, Type returnType) {
        this.scale = 0;
        this.multiplier = 1;
        this.telemetry = telemetry;
        this.relative = relative;
        this.methodName = methodName;
        this.type = returnType;
    }

    /**
     * The type is taken from the method's return type, so isFloating reflects what the method
     * returns.
     */
    public TelemetryMetric(Telemetry telemetry, boolean relative, Method m) {
        this(telemetry, relative, m.getName(), Type.getReturnType(m));
        this.method = m;
    }

    public boolean isRelative() {
        return relative;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    /**
     * The multiplier is 10 raised to the scale. Scale 2 gives 100, while 0 or any negative scale
     * leaves it at 1 because the loop does not run.
     */
    public void setScale(int scaleFactor) {
        this.scale = scaleFactor;

        int treeScaleFactor = 1;

        for(int i = 0 ; i < scaleFactor ; i++) {
            treeScaleFactor *= 10;
        }

        this.multiplier = treeScaleFactor;
    }

    public int getScale() {
        return scale;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public boolean isFloating() {
        return isFractional(type);
    }

    public void resetMethod() {
        method = null;
    }

    /**
     * Looks up a public no-argument method by the stored name only when none is cached and a class
     * is given. It is kept only if AbstractProbe.isTelemetryMethod accepts it. If no such method
     * exists, null is returned and method stays null, so a later call tries again.
     */
    public Method resolveMethod(Class<?> probeClass) {
        if (method == null) {
            if (probeClass != null) {
                try {
                    Method candidate = probeClass.getMethod(methodName);
                    if (AbstractProbe.isTelemetryMethod(candidate)) {
                        method = AccessUtil.makeAccessible(candidate);
                    }
                }
                catch (NoSuchMethodException ignored) {
                }
            }
        }

        return method;
    }

    private static final Type DOUBLE_OBJECT_TYPE = Type.getType(Double.class);
    private static final Type FLOAT_OBJECT_TYPE = Type.getType(Float.class);
    private static final Type INTEGER_OBJECT_TYPE = Type.getType(Integer.class);
    private static final Type SHORT_OBJECT_TYPE = Type.getType(Short.class);
    private static final Type LONG_OBJECT_TYPE = Type.getType(Long.class);
    private static final Type BYTE_OBJECT_TYPE = Type.getType(Byte.class);
    private static final Type BIG_DECIMAL_TYPE = Type.getType(BigDecimal.class);

    /**
     * Fractional means primitive or boxed double and float, or BigDecimal.
     */
    private static boolean isFractional(Type type) {
        return type.equals(Type.DOUBLE_TYPE) || type.equals(Type.FLOAT_TYPE) ||
                type.equals(DOUBLE_OBJECT_TYPE) || type.equals(FLOAT_OBJECT_TYPE) ||
                type.equals(BIG_DECIMAL_TYPE);
    }

    /**
     * Counts all primitive and boxed numeric types except char, plus BigDecimal; boolean and char
     * types are not numeric.
     */
    public static boolean isNumeric(Type type) {
        return  type.equals(Type.INT_TYPE) || type.equals(Type.LONG_TYPE) || type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE) || type.equals(Type.FLOAT_TYPE) || type.equals(Type.DOUBLE_TYPE) || type.equals(BIG_DECIMAL_TYPE) ||
                type.equals(INTEGER_OBJECT_TYPE) || type.equals(LONG_OBJECT_TYPE) || type.equals(BYTE_OBJECT_TYPE) || type.equals(SHORT_OBJECT_TYPE) || type.equals(FLOAT_OBJECT_TYPE) || type.equals(DOUBLE_OBJECT_TYPE);
    }

    /**
     * A format is plain only when its unit is PLAIN, its scale is 0 and it is not stacked.
     */
    public static boolean isPlain(TelemetryFormat format) {
        return format.value() == TelemetryUnit.PLAIN && format.scale() == 0 && !format.stacked();
    }

}
