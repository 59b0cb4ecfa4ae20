/*
 * Describes one telemetry value read from a method: its annotation, whether it is cumulative, the
 * method name and ASM return type, and a scale with a matching power-of-ten multiplier. The Method
 * is either supplied up front or looked up by name on an owner class through resolveMethod.
 * resetMethod clears it so the next resolveMethod call looks it up again. Static helpers classify
 * ASM types as numeric or fractional and test whether a format is plain.
 */
package com.zendeno.agent.probe.telemetry;

import com.zendeno.agent.probe.checks.methods.ProbeMethodFilter;
import com.zendeno.agent.util.reflect.ReflectionHelper;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.objectweb.asm.Type;

public class TelemetryAccessor {
    private final Telemetry telemetry;
    private final boolean   cumulative;

    protected final String methodName;

    private final Type returnType;

    private int scale = 0;
    /**
     * Kept equal to 10^scale by setScale; the default of 1 matches scale 0.
     */
    private int multiplier = 1;

    protected Method method;

    public TelemetryAccessor(Telemetry telemetry, boolean cumulative, String methodName, Type returnType) {
        this.telemetry = telemetry;
        this.cumulative = cumulative;
        this.methodName = methodName;
        this.returnType = returnType;
    }

    /**
     * Takes the name and return type from the method and caches it, so resolveMethod returns it
     * without a lookup.
     */
    public TelemetryAccessor(Telemetry telemetry, boolean cumulative, Method method) {
        this(telemetry, cumulative, method.getName(), Type.getReturnType(method));
        this.method = method;
    }

    public boolean isCumulative() {
        return cumulative;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    /**
     * Example: scale 3 gives multiplier 1000. A zero or negative scale leaves it at 1 because the
     * loop never runs. From scale 10 upward the product exceeds int range and wraps.
     */
    public void setScale(int scale) {
        this.scale = scale;

        // multiplier is 10 to the power of scale
        int m = 1;
        for (int i=0; i<scale; i++) {
            m *= 10;
        }
        multiplier = m;
    }

    public int getScale() {
        return scale;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public boolean returnsFractional() {
        return isFractionalType(returnType);
    }

    public void resetMethod() {
        method = null;
    }

    /**
     * Looks up only when nothing is cached and an owner is given. getMethod finds public
     * no-argument methods, including inherited ones. A missing or filter-rejected method leaves
     * the field null and returns null, so a later call tries again.
     */
    public Method resolveMethod(Class<?> owner) {
        if (method == null && owner != null) {
            try {
                Method m = owner.getMethod(methodName);
                if (ProbeMethodFilter.isAccepted(m)) {
                    method = ReflectionHelper.makeAccessible(m);
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        return method;
    }


    /**
     * Boxed and BigDecimal types; the primitive forms use ASM's Type constants directly.
     */
    private static final Type doubleType = Type.getType(Double.class);
    private static final Type floatType = Type.getType(Float.class);
    private static final Type integerType = Type.getType(Integer.class);
    private static final Type shortType = Type.getType(Short.class);
    private static final Type longType = Type.getType(Long.class);
    private static final Type byteType = Type.getType(Byte.class);
    private static final Type bigDecimalType = Type.getType(BigDecimal.class);


    /**
     * Primitive and boxed float and double count as fractional, as does BigDecimal; integer types
     * do not.
     */
    private static boolean isFractionalType(Type type) {
        return type.equals(Type.DOUBLE_TYPE) || type.equals(Type.FLOAT_TYPE) ||
                type.equals(doubleType) || type.equals(floatType) || type.equals(bigDecimalType);
    }

    /**
     * Plain requires all three conditions: the PLAIN unit, scale 0 and not stacked.
     */
    public static boolean isPlainFormat(TelemetryFormat format) {
        return format.value() == TelemetryUnit.PLAIN && format.scale() == 0 && !format.stacked();
    }


    /**
     * Primitive and boxed int, long, byte, short, float and double, plus BigDecimal, are numeric;
     * char and boolean are not.
     */
    public static boolean isNumericType(Type type) {
        return type.equals(Type.INT_TYPE) || type.equals(Type.LONG_TYPE) || type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE) ||
                type.equals(Type.FLOAT_TYPE) || type.equals(Type.DOUBLE_TYPE) || type.equals(bigDecimalType) ||
                type.equals(integerType) || type.equals(longType) || type.equals(byteType) || type.equals(shortType) ||
                type.equals(floatType) || type.equals(doubleType);
    }
}
