package kd.fi.cal.formplugin.summary.newplugin.func;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * ExceCostEntryFunc calls this for each entry when getCostElementByCostAccount returns true.
 */
public class ExceCostDetailFunc {

    /**
     * One detail row per cost element of the balance in the page tag ("i@@" + JSON of
     * "balid#eid#sid#qty#amt" lists), sharing the entry's adjustment by the elements' amounts; the
     * last row takes the rest.
     */
    public void createDetail(DynamicObject entry, String tag, Long balanceId) {
        List<String[]> elements = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Object group : JSONObject.parseObject(tag.split("@@")[1], List.class)) {
            for (Object item : JSONObject.parseObject(group.toString(), List.class)) {
                String[] parts = item.toString().split("#");
                if (balanceId.toString().equals(parts[0])) {
                    elements.add(parts);
                    total = total.add(amount(parts));
                }
            }
        }
        BigDecimal adjust = entry.getBigDecimal("adjustamt");
        BigDecimal rest = adjust;
        for (int i = 0; i < elements.size(); i++) {
            String[] parts = elements.get(i);
            BigDecimal share = i == elements.size() - 1 ? rest : total.signum() == 0 ? BigDecimal.ZERO
                    : adjust.multiply(amount(parts)).divide(total, 2, RoundingMode.HALF_UP);
            rest = rest.subtract(share);
            DynamicObject detail = entry.getDynamicObjectCollection("subentryentity").addNew();
            detail.set("costelement", parts.length > 1 && !StringUtils.isEmpty(parts[1]) ? Long.valueOf(parts[1]) : null);
            detail.set("costsubelement", parts.length > 2 && !StringUtils.isEmpty(parts[2]) ? Long.valueOf(parts[2]) : null);
            detail.set("sub_adjustamt", share);
        }
    }

    private static BigDecimal amount(String[] parts) {
        return parts.length > 4 && !StringUtils.isEmpty(parts[4]) ? new BigDecimal(parts[4]) : BigDecimal.ZERO;
    }
}
