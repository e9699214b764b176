/*
 * execute loads every bill-group setting and calls rows once for the target bill and once for the
 * relation bill, each returning rows bucketed by the text key of their mapped field values.
 * Buckets with equal keys on both sides become one group with a fresh id, and each row turns into
 * a record. Two lists are shared across all settings: records collects the new records, and
 * readBills collects every bill row the queries returned. The old records of those bills are
 * deleted first and the new ones saved last, so the new ones are not removed by the delete.
 */
package kd.fi.cal.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * Builds the bill group relations (成组关系) by hand for the bills booked from "startdate" to
 * "enddate" (the start-date dialog's map; a missing end means no end). Per bill-group setting, the
 * target and relation bills of its cost account (if set) that pass the setting's filters form one
 * group per equal value tuple of the mapped fields; a target row whose weight field is 0 takes no
 * part, a tuple met on one side only makes no group. Every bill row of a group becomes a record of
 * cal_bizgrouprecord for the business bill behind it; the records of the bills read are replaced.
 */
public class BillGroupSettingHandleTask extends AbstractTask {

    private static final String RECORD = "cal_bizgrouprecord";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        // A start of null means no lower bookdate bound; toDate accepts either a Date or date
        // text.
        Date start = toDate(params.get("startdate"));
        Date end = toDate(params.get("enddate"));
        // These accumulate across all settings and are written only after the loop.
        List<DynamicObject> records = new ArrayList<>();
        List<Object[]> readBills = new ArrayList<>();
        for (DynamicObject setting : BusinessDataServiceHelper.load("cal_billgroup_setting",
                "id,bill,relationbill,entryentity.billfield,entryentity.rbillfield,costaccount,billfilterstr_tag,rbillfilterstr_tag,tarweightfield", null)) {
            DynamicObject bill = setting.getDynamicObject("bill");
            DynamicObject rbill = setting.getDynamicObject("relationbill");
            List<String[]> maps = new ArrayList<>();
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                // A mapping row with either side blank is ignored; if every row is ignored, the
                // setting is skipped below.
                if (StringUtils.isNotBlank(row.getString("billfield")) && StringUtils.isNotBlank(row.getString("rbillfield"))) {
                    maps.add(new String[] {row.getString("billfield"), row.getString("rbillfield")});
                }
            }
            // A skipped setting adds nothing to readBills, so the old records of its bills stay in
            // place.
            if (bill == null || rbill == null || maps.isEmpty()) {
                continue;
            }
            // Only the target side passes a weight field; the relation side is never filtered by
            // weight.
            Map<String, List<DynamicObject>> targets = rows(setting, bill.getString("number"), maps, 0,
                    setting.getString("billfilterstr_tag"), setting.getString("tarweightfield"), start, end, readBills);
            Map<String, List<DynamicObject>> relations = rows(setting, rbill.getString("number"), maps, 1,
                    setting.getString("rbillfilterstr_tag"), null, start, end, readBills);
            for (Map.Entry<String, List<DynamicObject>> group : targets.entrySet()) {
                // A target key with no relation counterpart makes no group, and a key found only
                // on the relation side is never visited.
                List<DynamicObject> related = relations.get(group.getKey());
                if (related == null) {
                    continue;
                }
                // One id is shared by every target and relation row of this group.
                long groupId = DB.genLongId("t_cal_bizgrouprecord");
                // The relation rows are appended to the target list itself, so a group's records
                // come with target rows first.
                group.getValue().addAll(related);
                for (DynamicObject row : group.getValue()) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
                    // These names match the aliases selected in rows, which is why the entry
                    // fields were aliased there.
                    for (String field : new String[] {"costaccount", "material", "bizentityobject", "bizbillid", "bizbillentryid"}) {
                        record.set(field, row.get(field));
                    }
                    // The bill number is selected as billno but stored as bizbillno.
                    record.set("bizbillno", row.get("billno"));
                    record.set("groupid", groupId);
                    records.add(record);
                }
            }
        }
        // There is one parameter row per bill row read, so the same bill may repeat; repeats
        // simply delete nothing more.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "delete from t_cal_bizgrouprecord where fbizentityobject = ? and fbizbillid = ?", readBills);
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** The bill rows of the dates by the tuple of their mapped field values (side 0 target, 1 relation). */
    private static Map<String, List<DynamicObject>> rows(DynamicObject setting, String entity, List<String[]> maps, int side,
            String filterJson, String weightField, Date start, Date end, List<Object[]> readBills) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // The entry fields are aliased to the plain names that execute copies into each record.
        StringBuilder select = new StringBuilder("billno,costaccount,bizentityobject,bizbillid,entry.material material,entry.bizbillentryid bizbillentryid");
        for (int i = 0; i < maps.size(); i++) {
            // Mapped fields are aliased by position; for example, mapping row 0 on side 1 reads
            // its rbillfield as k0.
            select.append(',').append(path(type, maps.get(i)[side])).append(" k").append(i);
        }
        if (StringUtils.isNotBlank(weightField)) {
            select.append(',').append(weightField).append(" weight");
        }
        List<QFilter> filters = new ArrayList<>();
        if (start != null) {
            filters.add(new QFilter("bookdate", ">=", start));
        }
        if (end != null) {
            // The end date is widened to 23:59:59.999 so that bills booked on that day are
            // included.
            filters.add(new QFilter("bookdate", "<=", DateUtils.getDayEndTime(end)));
        }
        if (setting.getDynamicObject("costaccount") != null) {
            filters.add(new QFilter("costaccount", "=", setting.getDynamicObject("costaccount").getPkValue()));
        }
        if (StringUtils.isNotBlank(filterJson)) {
            // The saved filter is parsed against this bill's own entity type.
            FilterBuilder builder = new FilterBuilder(type, SerializationUtils.fromJsonString(filterJson, FilterCondition.class));
            builder.buildFilter();
            if (builder.getQFilter() != null) {
                filters.add(builder.getQFilter());
            }
        }
        Map<String, List<DynamicObject>> byKey = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, select.toString(), filters.toArray(new QFilter[0]))) {
            // Every row is recorded here, even those later dropped for a blank key or a zero
            // weight, so their old records are deleted and not replaced.
            readBills.add(new Object[] {row.getString("bizentityobject"), row.getLong("bizbillid")});
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < maps.size(); i++) {
                Object value = row.get("k" + i);
                // If any mapped value is null or empty, the whole row is left out of grouping.
                if (value == null || "".equals(value)) {
                    key = null;
                    break;
                }
                // BigDecimal values are normalised so that 5.00 and 5 both give "5"; each value
                // ends in '|', so values A and 5 make the key "A|5|".
                key.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append('|');
            }
            // With a weight field, only rows whose weight is nonzero are kept, and negative
            // weights count as nonzero.
            if (key != null && (StringUtils.isBlank(weightField) || row.getBigDecimal("weight").signum() != 0)) {
                byKey.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
            }
        }
        return byKey;
    }

    /** A field key as a query path: entry fields with their entry in front. */
    private static String path(MainEntityType type, String field) {
        // A key the type does not know is used unchanged as the query path.
        IDataEntityProperty property = type.findProperty(field);
        // Header fields stay plain, while entry fields become "entryname.field".
        return property != null && property.getParent() instanceof EntryType ? property.getParent().getName() + "." + field : field;
    }

    private static Date toDate(Object value) {
        // Text uses only its first ten characters, read as yyyy-MM-dd; shorter text or another
        // format throws.
        return value instanceof Date ? (Date) value
                : value == null || value.toString().isBlank() ? null : new Date(java.sql.Date.valueOf(value.toString().substring(0, 10)).getTime());
    }
}
