/*
 * Records one usage event per call by building a new cal_collectinfo object from the arguments and
 * saving it at once.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Usage information of the module's actions: each call saves one cal_collectinfo record (the info
 * map as JSON).
 */
public class CalCollectInfoHelper {

    public static void writeCollectInfo(Long costAccountId, String action, int billCount, long costTime,
                                        String entityNumber, Map<String, String> info) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_collectinfo");
        record.set("costaccount", costAccountId);
        record.set("action", action);
        record.set("billcount", billCount);
        record.set("costtime", costTime);
        record.set("entitynumber", entityNumber);
        // The whole info map is stored as a single JSON text, not as separate columns.
        record.set("info", JSON.toJSONString(info));
        // The creation time comes from the server clock at the call, not from the caller.
        record.set("createtime", new Date());
        // Each call saves on its own, so a caller that logs many events pays one save per event.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
