package kd.fi.cal.common.enums;

/**
 * Summary types of the end-balance summary: by divide basis (划分依据) or detailed (明细).
 */
public enum SumTypeEnum {
    HUAFENYIJU("A"),
    DETAILED("B");

    private final String value;

    SumTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
