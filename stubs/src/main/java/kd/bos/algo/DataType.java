// Stand-in of the platform type kd.bos.algo.DataType, written from this module's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, TimestampType,
    /** Type of a value nothing is known about (a null literal); values are kept as they are. */
    AnyType;

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /** The value converted to this type; null stays null. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        boolean blank = v instanceof String && ((String) v).isBlank();
        switch (this) {
            case StringType:
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                return v instanceof Date ? new SimpleDateFormat(DATE_FORMATS[0]).format((Date) v) : v.toString();
            case IntegerType:
                return v instanceof Integer ? v : blank ? null : toDecimal(v).intValue();
            case LongType:
                return v instanceof Long ? v : blank ? null : toDecimal(v).longValue();
            case BigDecimalType:
                return blank ? null : toDecimal(v);
            case BooleanType:
                return toBool(v);
            case DateType:
                return blank ? null : toDate(v);
            case TimestampType:
                return blank ? null : new Timestamp(toDate(v).getTime());
            default:
                return v;
        }
    }

    boolean isIntegral() {
        return this == IntegerType || this == LongType;
    }

    static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    static Boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v instanceof Date) {
            return v.getClass() == Date.class ? (Date) v : new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }
}
