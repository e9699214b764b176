/*
 * Tests CalServiceDataCollectTask, which gathers the cost-accounting settings in use into a
 * cal_collectinfo record whose info field holds JSON. dbParam writes numbered im_invdbparam rows.
 * collect runs the task with a null first argument and an empty parameter map, then returns every
 * collected record. info parses the JSON into a sorted map so that its toString has a fixed key
 * order. The first test seeds every source of settings and checks the single record. The second
 * checks the fallback values and shows that each run appends a record instead of replacing one.
 */
package kd.fi.cal.formplugin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.formplugin.CalTestBase;

class CalServiceDataCollectTaskTest extends CalTestBase {

    /**
     * Counter for parameter row ids. It is static, so ids keep rising across the tests of this
     * class.
     */
    private static int param;

    private static void dbParam(String key, String value) {
        // The pre-increment makes the first id 1 and gives every call a distinct id.
        save("im_invdbparam", ++param, "paramkey", key, "paramvalue", value);
    }

    private static DynamicObjectCollection collect() {
        new CalServiceDataCollectTask().execute(null, new HashMap<>());
        return QueryServiceHelper.query("cal_collectinfo", "action,entitynumber,info", null);
    }

    private static Map<String, String> info(DynamicObject record) {
        // TreeMap sorts the keys alphabetically, which the toString comparisons below depend on.
        return new TreeMap<>(JSON.parseObject(record.getString("info"), Map.class));
    }

    @Test
    void writesOneRecordOfTheSettingsInUse() {
        dbParam("cal_newbalance", "1");
        dbParam(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION, "1");
        dbParam(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL, "1");
        dbParam("fiswriteoffplan", "1");
        save("cal_bd_calrange", 40L, "number", "R1", "enable", true, "status", "C", "accounttype", "A");
        save("cal_bd_calrange", 41L, "number", "R2", "enable", true, "status", "C", "accounttype", "B");
        // R3 is disabled, so its type C must not appear. A and B come from the enabled ranges.
        save("cal_bd_calrange", 42L, "number", "R3", "enable", false, "status", "C", "accounttype", "C");
        DynamicObject types = save("cal_bd_accounttype", 50L, "number", "T", "enable", true, "status", "C");
        types.getDynamicObjectCollection("entry").addNew().set("accounttype", "B");
        // This entry adds D and repeats B. The expected [A, B, D] shows that the types are merged
        // without duplicates.
        types.getDynamicObjectCollection("entry").addNew().set("accounttype", "D");
        SaveServiceHelper.save(new DynamicObject[]{types});
        DynamicObject ctrl = save("cal_sysctrlentity", 20L, "org", 7L);
        ctrl.getDynamicObjectCollection("entry").addNew().set("isenabled", true);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        // Discharge type "B" for org 7. The org of this control entry is the calorg of the enabled
        // account 11, and the expected dischargeType is the description of
        // DischargeTypeEnum.BEGINPERIODCLEAR.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 7L, "dischargetype", "B");
        save("cal_bd_calpolicy", 3L, "number", "P", "calbycostelement", true);
        save("cal_bd_costaccount", 11L, "number", "CA01", "enable", true, "calorg", 7L, "calpolicy", 3L);
        save("bos_org", 7L, "number", "O7", "name", "Org");
        save("msmod_writeofftype", 1560135649820937216L, "number", "W", "name", "Fee share");
        // An enabled scheme set that points to the write-off type saved above. It is expected to
        // turn isNewFeeShare on.
        save("msmod_schemeset", 60L, "number", "S", "enable", true, "writeofftype", 1560135649820937216L);

        DynamicObjectCollection records = collect();
        assertEquals(1, records.size());
        assertEquals("SettleAccountFacade_doSettleAccount", records.get(0).getString("action"));
        assertEquals("cal_settleaccount", records.get(0).getString("entitynumber"));
        Map<String, String> info = info(records.get(0));
        // accountTypes is joined with "#" in no asserted order, so it is removed, split and sorted
        // before the rest of the map is compared.
        String[] accountTypes = info.remove("accountTypes").split("#");
        Arrays.sort(accountTypes);
        assertEquals("[A, B, D]", Arrays.toString(accountTypes));
        assertEquals("{dischargeType=" + DischargeTypeEnum.BEGINPERIODCLEAR.getDesc() + ", groupmodel=newAccountGroup, "
            + "isBalCompress=true, isCalbycostelement=true, isNewBal=true, isNewFeeShare=true, writeoffmodel=newwriteoff}",
            info.toString());
    }

    @Test
    void unsetSettingsGiveTheFallbacksAndEachRunAddsARecord() {
        collect();
        DynamicObjectCollection records = collect();
        assertEquals(2, records.size());
        // With nothing set, accountTypes is empty, dischargeType is "###", every flag is false,
        // and both models fall back to their old values. Records are read in insertion order, so
        // index 1 is the second run.
        assertEquals("{accountTypes=, dischargeType=###, groupmodel=oldAccountGroup, isBalCompress=false, "
            + "isCalbycostelement=false, isNewBal=false, isNewFeeShare=false, writeoffmodel=oldwriteoff}",
            info(records.get(1)).toString());
        dbParam(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL, "1");
        dbParam(CalDbParamConstant.BIZGROUP_MODEL, "true");
        // With both the account-group new model and the bizgroup model set, groupmodel becomes
        // bizGroup, so bizGroup wins over newAccountGroup. get(2) is the record of the third run.
        assertEquals("bizGroup", info(collect().get(2)).get("groupmodel"));
    }
}
