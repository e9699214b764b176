// Stand-in of the platform type kd.bos.servicehelper.operation.OperationServiceHelper, written from this module's calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Standard operations on saved data: save (unique checks of the metadata's "unique" groups, new data gets
 * status A), submit (A to B), audit (A or B to C), unaudit (C to A), delete, enable/disable ("enable" 1/0).
 * The status field is "billstatus", else "status". Objects failing a check are left out; the others are done.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        GroupFieldsUniqueValidateResult unique = new GroupFieldsUniqueValidateResult();
        String statusField = t.getProperty("billstatus") != null ? "billstatus" : t.getProperty("status") != null ? "status" : null;
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            String status = statusField == null ? "" : o.getString(statusField);
            status = status == null ? "" : status;
            String error = null;
            switch (operationKey) {
                case "save":
                    error = checkUnique(t, o, unique);
                    if (statusField != null && status.isBlank()) {
                        o.set(statusField, "A");
                    }
                    break;
                case "submit":
                    error = status.isBlank() || "A".equals(status) ? null : "只有暂存的数据才能提交。";
                    setStatus(o, statusField, "B");
                    break;
                case "audit":
                    error = "C".equals(status) ? "数据已审核，不能重复审核。" : null;
                    setStatus(o, statusField, "C");
                    break;
                case "unaudit":
                    error = "C".equals(status) ? null : "只有已审核的数据才能反审核。";
                    setStatus(o, statusField, "A");
                    break;
                case "delete":
                    error = "C".equals(status) ? "已审核的数据不能删除。" : null;
                    break;
                case "enable":
                case "disable":
                    if (t.getProperty("enable") != null) {
                        o.set("enable", "enable".equals(operationKey) ? "1" : "0");
                    }
                    break;
                default:
                    break;
            }
            if (error == null) {
                done.add(o);
            } else if (!error.isEmpty()) {
                result.getAllErrorInfo().add(new OperateErrorInfo(error, o.getPkValue()));
                setStatus(o, statusField, status);
            }
        }
        if (!unique.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(unique);
        }
        DynamicObject[] objs = done.toArray(new DynamicObject[0]);
        if (objs.length > 0) {
            runOpPlugins(entityNumber, operationKey, option, objs);
        }
        if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            done.forEach(o -> ids.add(o.getPkValue()));
            OrmStore.delete(t, ids);
        } else if (objs.length > 0) {
            OrmStore.save(objs);
        }
        done.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        result.setSuccess(done.size() == dataEntities.length);
        return result;
    }

    /** The plug-ins the entity's metadata lists under "opplugins" for this operation key. */
    private static void runOpPlugins(String entityNumber, String operationKey, OperateOption option, DynamicObject[] objs) {
        JSONObject ops = EntityMetadataCache.getMetadata(entityNumber).getJSONObject("opplugins");
        JSONArray names = ops == null ? null : ops.getJSONArray(operationKey);
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(names.getString(i))
                    .getDeclaredConstructor().newInstance();
                p.setOption(option);
                // Each plug-in listed for the operation gets its option set and then only
                // beginOperationTransaction. The platform's operation service also raises the
                // plug-in's other events, such as endOperationTransaction and
                // afterExecuteOperationTransaction, but this stub never calls them.
                p.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create operation plug-in " + names.getString(i), ex);
            }
        }
    }

    private static void setStatus(DynamicObject o, String field, String value) {
        if (field != null) {
            o.set(field, value);
        }
    }

    /** The value as shown: a combo value by its item caption ("" when it has no item), others as text. */
    private static String text(IDataEntityProperty p, Object v) {
        if (p instanceof ComboProp) {
            return ((ComboProp) p).getItems().stream().filter(i -> i[0].equals(Values.toStr(v))).map(i -> i[1])
                .findFirst().orElse("");
        }
        return v == null ? "" : Values.toStr(v);
    }

    /** Null when no group clashes, else "" after adding an error like: “Number”值“A01”已存在。 (a combo shows its item caption) */
    private static String checkUnique(MainEntityType t, DynamicObject o, GroupFieldsUniqueValidateResult unique) {
        String error = null;
        for (List<String> group : t.getUniqueGroups()) {
            QFilter f = new QFilter("id", "!=", o.getPkValue());
            StringBuilder captions = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (String field : group) {
                Object v = Values.unwrap(o.get(field));
                f.and(field, "=", v);
                IDataEntityProperty p = t.findProperty(field);
                String caption = p.getDisplayName() == null ? "" : p.getDisplayName().getLocaleValue();
                captions.append(captions.length() == 0 ? "" : "+").append(caption);
                values.append(values.length() == 0 ? "" : "+").append(text(p, v));
            }
            if (QueryServiceHelper.exists(t.getName(), f.toArray())) {
                unique.addErrorInfo(new OperateErrorInfo("“" + captions + "”值“" + values + "”已存在。", o.getPkValue()));
                error = "";
            }
        }
        return error;
    }
}
