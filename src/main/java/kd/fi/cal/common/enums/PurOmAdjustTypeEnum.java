package kd.fi.cal.common.enums;

/**
 * How a requisition line of an outsourced verification record is adjusted. The value is stored on
 * the adjustment record (cal_omwfadjustrecord.entryentity.adjusttype).
 */
public enum PurOmAdjustTypeEnum {
    ADJUST_ADD("A"),
    ADJUST_UPDATE("B"),
    ADJUST_DELETE("C");

    private final String value;

    PurOmAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
