/*
 * Builds and dispatches a realtime background job for manual group relation creation, with the
 * dialog's map as the job parameters. The job name embeds up to 128 characters of the map's text
 * form.
 */
package kd.fi.cal.formplugin.setting;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

public class BuildGroupHelper {
    public static final String MANUALCREATE = "manualcreate";

    public static void doManualCreate(Map<String,Object> returnMap){
        JobInfo job = new JobInfo();
        // The map text is cut to its first 128 characters. A 300-character text keeps 128, while a
        // 50-character text keeps all 50.
        String content = String.format(ResManager.loadKDString("存货核算单据成组关系-手工生成成组关系,单据日期:%1$s","BuildGroupHelper_1","fi-cal-formplugin", new Object[0]),returnMap.toString().substring(0,Math.min(128,returnMap.toString().length())));
        job.setName(content);
        job.setTaskDefineId("2TEENXPOQMPO");
        job.setJobType(JobType.REALTIME);
        // The same map is passed whole to the named task class, which runs under the current
        // user's language.
        job.setParams(returnMap);
        job.setAppId("cal");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask");
        JobClient.dispatch(job);
    }


}
