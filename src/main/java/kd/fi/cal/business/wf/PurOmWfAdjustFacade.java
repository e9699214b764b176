/*
 * Runs the whole adjustment in one transaction. executeWfAdjust loads the record and builds the
 * adjustment header. For each requisition line, adjustRecordEntry changes the record,
 * moveVerifiedQty saves the requisition bill, and a log line is added. The record and the log are
 * saved after the loop. Any runtime failure marks the transaction for rollback, so bills already
 * saved by moveVerifiedQty are undone along with the rest.
 */
package kd.fi.cal.business.wf;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.PurOmAdjustTypeEnum;
import kd.fi.cal.common.model.PurOmWfAdjustInfo;
import kd.fi.cal.common.model.PurOmWfReqOutBillInfo;

/**
 * Adjusts an outsourced verification record (im_oswfrecord) of a purchase in-bill entry: each
 * requisition line is added to, changed in or removed from the record, the verified base quantity
 * of the requisition entry (osverifybaseqty) moves by the difference and the unverified one
 * (osunverifybaseqty) becomes base qty - verified, and an adjustment record
 * (cal_omwfadjustrecord) keeps what was done. All in one transaction.
 */
public class PurOmWfAdjustFacade {

    /** The id of the adjustment record; null when there was nothing to adjust. */
    public Long executeWfAdjust(PurOmWfAdjustInfo info) {
        // Nothing to do: returns before any transaction is opened.
        if (info == null || info.getReqBillList() == null || info.getReqBillList().isEmpty()) {
            return null;
        }
        // requiresNew keeps this work apart from any transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject record = BusinessDataServiceHelper.loadSingle(info.getOmWfRecordId(), "im_oswfrecord");
                if (record == null) {
                    throw new KDBizException(ResManager.loadKDString("核销记录不存在。", "PurOmWfAdjustFacade_0", "fi-cal-business"));
                }
                DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_omwfadjustrecord");
                // The number joins the in-bill number with the current time in milliseconds.
                adjust.set("billno", "OMWF-" + info.getInBillNo() + "-" + System.currentTimeMillis());
                adjust.set("inbillid", info.getInBillId());
                adjust.set("inbillentryid", info.getInBillEntryId());
                adjust.set("inbillno", info.getInBillNo());
                adjust.set("inbillseq", info.getInBillSeq());
                adjust.set("omwfrecordid", info.getOmWfRecordId());
                adjust.set("createtime", new Date());
                DynamicObjectCollection adjustEntries = adjust.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
                for (PurOmWfReqOutBillInfo req : info.getReqBillList()) {
                    adjustRecordEntry(recordEntries, req);
                    moveVerifiedQty(req);
                    DynamicObject row = adjustEntries.addNew();
                    row.set("adjusttype", req.getAdjustType());
                    row.set("reqbillid", req.getReqBillId());
                    row.set("reqbillentryid", req.getReqBillEntryId());
                    row.set("reqbillno", req.getReqBillNo());
                    row.set("material", req.getMatId());
                    row.set("recordwfbaseqty", req.getRecordWfBaseQty());
                    row.set("crtadjustwfbaseqty", req.getCrtAdjustWfBaseQty());
                    row.set("crtwfbaseqty", req.getCrtWfBaseQty());
                    row.set("crtwfqty", req.getCrtWfQty());
                }
                // Both saves come after all lines are processed, so a line that throws leaves
                // neither saved.
                SaveServiceHelper.save(new DynamicObject[]{record});
                SaveServiceHelper.save(new DynamicObject[]{adjust});
                return adjust.getLong("id");
            } catch (RuntimeException e) {
                // Rollback is marked before rethrowing; a KDBizException goes out as is, and any
                // other runtime exception is wrapped in one carrying its message.
                tx.markRollback();
                throw e instanceof KDBizException ? e : new KDBizException(e.getMessage());
            }
        }
    }

    /** The record entry of the requisition entry: found by entry id, else by requisition entry. */
    private void adjustRecordEntry(DynamicObjectCollection recordEntries, PurOmWfReqOutBillInfo req) {
        String type = req.getAdjustType();
        // An add appends a new entry without searching, so it does not check for an entry already
        // held for the same requisition line.
        if (PurOmAdjustTypeEnum.ADJUST_ADD.getValue().equals(type)) {
            DynamicObject entry = recordEntries.addNew();
            entry.set("billid", req.getReqBillId());
            entry.set("billentryid", req.getReqBillEntryId());
            entry.set("billno", req.getReqBillNo());
            entry.set("billtype", "im_osmaterialreqoutbill");
            entry.set("datefield", req.getBookDate());
            entry.set("asstmaterial", req.getMatId());
            entry.set("qty", req.getCrtWfBaseQty());
            entry.set("asstbasewritqty", req.getCrtWfQty());
            entry.set("asstsrcbillentryseq", req.getReqBillEntrySeq());
            return;
        }
        Iterator<DynamicObject> it = recordEntries.iterator();
        while (it.hasNext()) {
            DynamicObject entry = it.next();
            // The record entry id decides the match when it is set and non-zero; otherwise the
            // requisition entry id is compared with billentryid. Example: record entry id 0 and
            // requisition entry 55 match the entry whose billentryid is 55.
            boolean same = req.getRecordEntryId() != null && req.getRecordEntryId() != 0L
                    ? req.getRecordEntryId().equals(entry.getLong("id"))
                    : req.getReqBillEntryId() != null && req.getReqBillEntryId().equals(entry.getLong("billentryid"));
            if (!same) {
                continue;
            }
            if (PurOmAdjustTypeEnum.ADJUST_DELETE.getValue().equals(type)) {
                // Removal goes through the iterator so the loop can continue; any type other than
                // delete overwrites the quantities.
                it.remove();
            } else {
                entry.set("qty", req.getCrtWfBaseQty());
                entry.set("asstbasewritqty", req.getCrtWfQty());
            }
            // Only the first matching entry is changed.
            return;
        }
        // A line with no matching entry fails the whole adjustment.
        throw new KDBizException(String.format(ResManager.loadKDString("核销记录中没有领料单%1$s的分录。",
                "PurOmWfAdjustFacade_1", "fi-cal-business"), req.getReqBillNo()));
    }

    private void moveVerifiedQty(PurOmWfReqOutBillInfo req) {
        // A null difference counts as zero, and zero skips loading the bill. Example: verified 10,
        // difference -3 and base qty 20 give verified 7 and unverified 13.
        BigDecimal diff = req.getCrtAdjustWfBaseQty() == null ? BigDecimal.ZERO : req.getCrtAdjustWfBaseQty();
        if (diff.signum() == 0) {
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(req.getReqBillId(), "im_osmaterialreqoutbill");
        // A requisition bill that no longer exists is passed over without error.
        if (bill == null) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // Expects a non-null requisition entry id.
            if (req.getReqBillEntryId().equals(entry.getLong("id"))) {
                BigDecimal verified = entry.getBigDecimal("osverifybaseqty").add(diff);
                entry.set("osverifybaseqty", verified);
                entry.set("osunverifybaseqty", entry.getBigDecimal("baseqty").subtract(verified));
            }
        }
        // Saved inside the caller's transaction, so a later failure undoes it.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
