// Stand-in of the platform type kd.bos.algo.DataType, written from this module's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.Values;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, TimestampType,
    /** Type of a value nothing is known about (a null literal); values are kept as they are. */
    AnyType;

    /** The value converted to this type; null stays null. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        boolean blank = v instanceof String && ((String) v).isBlank();
        switch (this) {
            case StringType:
                return Values.toStr(v);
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
        return v instanceof Date ? BigDecimal.valueOf(((Date) v).getTime()) : Values.toDecimal(v);
    }

    static Boolean toBool(Object v) {
        return Values.toBool(v);
    }

    static Date toDate(Object v) {
        return Values.toDate(v);
    }
}
