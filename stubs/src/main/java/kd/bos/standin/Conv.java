// Stand-in internal: value conversions between property types, JDBC and text.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Conv {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The value a new object holds for a property of this type. */
    public static Object defaultOf(Class<?> type) {
        if (type == Long.class) {
            return 0L;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        if (type == LocaleString.class) {
            return new LocaleString();
        }
        return type == String.class ? "" : null;
    }

    /** No id: null, blank or zero. */
    public static boolean isEmptyId(Object pk) {
        return pk == null || pk.toString().trim().isEmpty() || pk instanceof Number && ((Number) pk).longValue() == 0;
    }

    /** Converts a value to the given property type (String, Long, Integer, BigDecimal, Boolean, Date); others pass. */
    public static Object to(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v) && !(v instanceof Timestamp)) {
            return v;
        }
        if (v instanceof DynamicObject) {
            return to(((DynamicObject) v).getPkValue(), type);
        }
        String s = v instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) v) : v.toString().trim();
        if (type == String.class) {
            return v instanceof Date ? s : v.toString();
        }
        if (type == Date.class) {
            return v instanceof Date ? new Date(((Date) v).getTime()) : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(s);
        }
        if (type == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (s.isEmpty() && Number.class.isAssignableFrom(type)) {
            return null;
        }
        if (type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(s).longValueExact();
        }
        if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(s).intValueExact();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : s);
        }
        return v;
    }

    /** A value as it is written to the database. */
    public static Object jdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
