/*
 * Groups one in-bill entry's verification adjustment with the requisition lines it touches, as a
 * bean of getters and setters. The lines to adjust are held as PurOmWfReqOutBillInfo objects in
 * reqBillList.
 */
package kd.fi.cal.common.model;

import java.util.List;

/**
 * An outsourced verification adjustment: the in-bill entry, its verification record and the
 * requisition lines to adjust.
 */
public class PurOmWfAdjustInfo {

    /**
     * All identifying fields are null until set, since they are boxed Long or String.
     */
    private Long inBillId;
    private Long inBillEntryId;
    /**
     * The entry sequence is kept as a Long alongside the entry id.
     */
    private Long inBillSeq;
    private String inBillNo;
    private Long omWfRecordId;
    /**
     * This is null until set; the setter stores the caller's list itself, so later changes to that
     * list show through the getter.
     */
    private List<PurOmWfReqOutBillInfo> reqBillList;

    public Long getInBillId() {
        return inBillId;
    }

    public void setInBillId(Long inBillId) {
        this.inBillId = inBillId;
    }

    public Long getInBillEntryId() {
        return inBillEntryId;
    }

    public void setInBillEntryId(Long inBillEntryId) {
        this.inBillEntryId = inBillEntryId;
    }

    public Long getInBillSeq() {
        return inBillSeq;
    }

    public void setInBillSeq(Long inBillSeq) {
        this.inBillSeq = inBillSeq;
    }

    public String getInBillNo() {
        return inBillNo;
    }

    public void setInBillNo(String inBillNo) {
        this.inBillNo = inBillNo;
    }

    public Long getOmWfRecordId() {
        return omWfRecordId;
    }

    public void setOmWfRecordId(Long omWfRecordId) {
        this.omWfRecordId = omWfRecordId;
    }

    public List<PurOmWfReqOutBillInfo> getReqBillList() {
        return reqBillList;
    }

    public void setReqBillList(List<PurOmWfReqOutBillInfo> reqBillList) {
        this.reqBillList = reqBillList;
    }
}
