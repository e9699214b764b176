package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Unit conversion of bill quantities: base qty = qty x rate.
 */
public class BillUnitAndQtytHelper {

    /**
     * The rate from unit to base unit: the material's own conversion (bd_measureunitconv), else
     * the general one (no material), else the inverse of the reverse conversion; 1 for equal units
     * or when no conversion is kept, so the result can always divide.
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId) {
        if (unitId == null || unitId.equals(baseUnitId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = findRate(materialId, unitId, baseUnitId);
        if (rate == null) {
            BigDecimal reverse = findRate(materialId, baseUnitId, unitId);
            if (reverse != null) {
                rate = BigDecimal.ONE.divide(reverse, MathContext.DECIMAL64);
            }
        }
        return rate == null ? BigDecimal.ONE : rate;
    }

    private static BigDecimal findRate(Long materialId, Long unitId, Long baseUnitId) {
        for (Long material : new Long[]{materialId, 0L}) {
            QFilter filter = new QFilter("unit", "=", unitId).and("baseunit", "=", baseUnitId);
            filter.and(material == 0L ? new QFilter("material", "is null", null).or("material", "=", 0L)
                    : new QFilter("material", "=", material));
            DynamicObject row = QueryServiceHelper.queryOne("bd_measureunitconv", "rate", filter.toArray());
            if (row != null && row.getBigDecimal("rate").signum() != 0) {
                return row.getBigDecimal("rate");
            }
        }
        return null;
    }
}
