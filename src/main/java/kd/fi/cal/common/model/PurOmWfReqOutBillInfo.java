/*
 * Carries one requisition line's data as plain fields: its bill and entry, its booking data, the
 * quantities the verification record holds, the adjustment and the new totals, and the outsourcing
 * order reference. Nothing here computes or checks one quantity from another; whoever fills the
 * object must keep the difference and the totals consistent.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One requisition line of an adjustment: "record" = what the verification record holds now,
 * "crtAdjust" = the difference, "crtWf" = the new totals, "mainBill" = the outsourcing order.
 */
public class PurOmWfReqOutBillInfo {

    /**
     * This is free text with no checked values.
     */
    private String adjustType;
    private Long reqBillId;
    private Long reqBillEntryId;
    /**
     * Like the other sequence fields, this is a boxed Long and null until set.
     */
    private Long reqBillEntrySeq;
    private String reqBillNo;
    /**
     * The setter keeps the caller's Date object, so mutating it afterwards changes this value too.
     */
    private Date bookDate;
    private Long invschemeId;
    private Long matId;
    private Long unitId;
    private Long baseunitId;
    /**
     * Every BigDecimal quantity starts null, so readers must tell an unset value apart from zero.
     */
    private BigDecimal qty;
    private Long recordId;
    private Long recordEntryId;
    /**
     * This holds the verification record's current quantity before the adjustment.
     */
    private BigDecimal recordWfQty;
    private BigDecimal recordWfBaseQty;
    /**
     * This should equal the new total minus the record value; for example, a record of 10 and a
     * new total of 12 give 2. No code here enforces that.
     */
    private BigDecimal crtAdjustWfQty;
    private BigDecimal crtAdjustWfBaseQty;
    /**
     * This holds the new total after the adjustment; it is stored independently of the record and
     * adjustment values.
     */
    private BigDecimal crtWfQty;
    private BigDecimal crtWfBaseQty;
    /**
     * This refers to the outsourcing order the line belongs to, by number and entry sequence.
     */
    private String mainBillNum;
    private Long mainBillEntrySeq;

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public Long getReqBillId() {
        return reqBillId;
    }

    public void setReqBillId(Long reqBillId) {
        this.reqBillId = reqBillId;
    }

    public Long getReqBillEntryId() {
        return reqBillEntryId;
    }

    public void setReqBillEntryId(Long reqBillEntryId) {
        this.reqBillEntryId = reqBillEntryId;
    }

    public Long getReqBillEntrySeq() {
        return reqBillEntrySeq;
    }

    public void setReqBillEntrySeq(Long reqBillEntrySeq) {
        this.reqBillEntrySeq = reqBillEntrySeq;
    }

    public String getReqBillNo() {
        return reqBillNo;
    }

    public void setReqBillNo(String reqBillNo) {
        this.reqBillNo = reqBillNo;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public void setInvschemeId(Long invschemeId) {
        this.invschemeId = invschemeId;
    }

    public Long getMatId() {
        return matId;
    }

    public void setMatId(Long matId) {
        this.matId = matId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public void setBaseunitId(Long baseunitId) {
        this.baseunitId = baseunitId;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getRecordEntryId() {
        return recordEntryId;
    }

    public void setRecordEntryId(Long recordEntryId) {
        this.recordEntryId = recordEntryId;
    }

    public void setRecordWfQty(BigDecimal recordWfQty) {
        this.recordWfQty = recordWfQty;
    }

    public BigDecimal getRecordWfBaseQty() {
        return recordWfBaseQty;
    }

    public void setRecordWfBaseQty(BigDecimal recordWfBaseQty) {
        this.recordWfBaseQty = recordWfBaseQty;
    }

    public void setCrtAdjustWfQty(BigDecimal crtAdjustWfQty) {
        this.crtAdjustWfQty = crtAdjustWfQty;
    }

    public BigDecimal getCrtAdjustWfBaseQty() {
        return crtAdjustWfBaseQty;
    }

    public void setCrtAdjustWfBaseQty(BigDecimal crtAdjustWfBaseQty) {
        this.crtAdjustWfBaseQty = crtAdjustWfBaseQty;
    }

    public BigDecimal getCrtWfQty() {
        return crtWfQty;
    }

    public void setCrtWfQty(BigDecimal crtWfQty) {
        this.crtWfQty = crtWfQty;
    }

    public BigDecimal getCrtWfBaseQty() {
        return crtWfBaseQty;
    }

    public void setCrtWfBaseQty(BigDecimal crtWfBaseQty) {
        this.crtWfBaseQty = crtWfBaseQty;
    }

    public void setMainBillNum(String mainBillNum) {
        this.mainBillNum = mainBillNum;
    }

    public void setMainBillEntrySeq(Long mainBillEntrySeq) {
        this.mainBillEntrySeq = mainBillEntrySeq;
    }
}
