/*
 * Each constant pairs a stored code with a default text; getDesc looks that text up under
 * "DischargeTypeEnum_" plus the code, so C resolves DischargeTypeEnum_C.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Discharge types of the app parameter "dischargetype" (A, B, C).
 */
public enum DischargeTypeEnum {
    BILLCOMECLEAR("A", "单到冲回"),
    BEGINPERIODCLEAR("B", "期初冲回"),
    UNCLEAR("C", "不冲回");

    private final String value;
    private final String desc;

    DischargeTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "DischargeTypeEnum_" + value, "fi-cal-common");
    }
}
