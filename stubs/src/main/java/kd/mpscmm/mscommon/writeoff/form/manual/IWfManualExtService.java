// Stand-in of the platform type kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService, written from this module's calls.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Extension of the manual write-off form: the form asks it for extra bill filters of an entry
 * (pageDataMap carries the page's data, the form model under "model").
 */
public interface IWfManualExtService {
    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap);
}
