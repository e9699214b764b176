/*
 * Serializable carrier for three values: an adjusted amount, a business type code and a bill type
 * id, each read and written through a plain getter and setter.
 */
package kd.fi.cal.formplugin.summary.newplugin.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExceCostInputData implements Serializable {

    /** 调整后金额 **/
    private BigDecimal afteramount;
    /** 业务类型 **/
    private String biztype;
    /** 单据类型 **/
    private Long billtype;

    public BigDecimal getAfteramount() {
        return afteramount;
    }

    public void setAfteramount(BigDecimal afteramount) {
        this.afteramount = afteramount;
    }

    public String getBiztype() {
        return biztype;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public Long getBilltype() {
        return billtype;
    }

    public void setBilltype(Long billtype) {
        this.billtype = billtype;
    }

    @Override
    public String toString() {
        // Prints all three fields. Only the business type is wrapped in single quotes, and null
        // fields print as the text null.
        return "ExceCostInputData{" +
                "afteramount=" + afteramount +
                ", biztype='" + biztype + '\'' +
                ", billtype=" + billtype +
                '}';
    }
}
