/*
 * Converts loosely typed values without throwing: casts that fall back to a default on null, and
 * number conversions that return a caller-chosen default when parsing fails or the value is out of
 * range.
 */
package io.edo.utils;

public class Types {
    /**
     * The cast is unchecked, so an object of the wrong type passes here and fails with a
     * ClassCastException only where the caller uses the result.
     */
    public static <E> E cast(Object obj, E DEFAULT) {
        if(obj!=null) return (E) obj;
        else return DEFAULT;
    }

    public static <E> E cast(Object obj) {
        return cast(obj, null);
    }

    /**
     * Integer.valueOf throws NumberFormatException for null as well as for text that is not a
     * number, so both cases return DEFAULT.
     */
    public static Integer intValueOf(String s, Integer DEFAULT) {
        Integer i;
        try {
            i = Integer.valueOf(s);
        } catch (NumberFormatException e) {
            i = DEFAULT;
        }
        return i;
    }
    public static Integer intValueOf(double d, Integer DEFAULT) {
        Integer i;
        try {
            // NaN falls outside the range check as well
            if(!(d>=Integer.MIN_VALUE&&d<=Integer.MAX_VALUE)) return DEFAULT;
            // The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
            i = (int) d;
        } catch (NumberFormatException e) {
            i = DEFAULT;
        }
        return i;
    }

    public static Integer intValueOf(Long l, Integer DEFAULT) {
        Integer i;
        try {
            // Values outside the int range return DEFAULT instead of wrapping, so 2147483648L
            // gives DEFAULT, not Integer.MIN_VALUE.
            if(l<Integer.MIN_VALUE||l>Integer.MAX_VALUE) return DEFAULT;
            i = (int) l.longValue();
        } catch (NumberFormatException e) {
            i = DEFAULT;
        }
        return i;
    }

    public static Float floatValueOf(String s, Float DEFAULT) {
        Float f;
        try {
            f = Float.valueOf(s);
        } catch (NumberFormatException e) {
            f = DEFAULT;
        }
        return f;
    }

    public static Double doubleValueOf(String s, Double DEFAULT) {
        Double d;
        try {
            d = Double.valueOf(s);
        } catch (NumberFormatException e) {
            d = DEFAULT;
        }
        return d;
    }
    public static Long longValueOf(String s, Long DEFAULT) {
        Long l;
        try {
            l = Long.valueOf(s);
        } catch (NumberFormatException e) {
            l = DEFAULT;
        }
        return l;
    }

}
