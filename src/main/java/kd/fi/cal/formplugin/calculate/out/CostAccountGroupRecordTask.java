/*
 * Scheduled task that refreshes cost-account group records by time through
 * CostAccountGroupRecordHelper, and does nothing when AcctGroupModelHelper reports the new group
 * model; the request context and parameters are not used.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

public class CostAccountGroupRecordTask extends AbstractTask {
	
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		
		if(AcctGroupModelHelper.isNewGroupModel()) {
			return;
		}
		
		CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
		helper.refreshGroupRecordByTime();
	}

}
