package kd.fi.cal.common.enums;

/**
 * How a cost adjustment bill was created (cal_costadjustbill.createtype).
 */
public enum CostAdjustBilCreateTypeEnum {
    /** Created from the end balances (期末余额出单). */
    END_BAL_BILL("E");

    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
