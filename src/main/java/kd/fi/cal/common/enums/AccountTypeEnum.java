package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Valuation methods (计价方法). The declaration order is the order of the combo items.
 */
public enum AccountTypeEnum {
    ADD_AVERAGE("A", "加权平均"),
    MOVE_ADD_AVERAGE("B", "移动加权平均"),
    FIN_FOUT("C", "先进先出"),
    FIN_FOUT_PERIOD("D", "月末一次先进先出"),
    SPECIAL_ACCT("E", "个别计价"),
    STANDARDCOST("F", "标准成本");

    private final String value;
    private final String desc;

    AccountTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    /** The description, looked up again on every call so it follows the current language. */
    public String getDesEveryTime() {
        return ResManager.loadKDString(desc, "AccountTypeEnum_" + value, "fi-cal-common");
    }
}
