/*
 * Exercises BalanceReCalPartitionTask with cost data from CalReCalBalEditTest. The run helper
 * dispatches the task with a JSON params string and timestamp 123, then returns the "param" string
 * of every sub-job it dispatched. Tests check batching by material, which balances are rebuilt,
 * and the message sent when the run ends.
 */
package kd.fi.cal.formplugin.calculate.in;

import static kd.fi.cal.formplugin.balance.recal.CalReCalBalEditTest.bal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.formplugin.CalTestBase;
import kd.fi.cal.formplugin.balance.recal.CalReCalBalEditTest;

class BalanceReCalPartitionTaskTest extends CalTestBase {

    @BeforeEach
    void data() {
        CalReCalBalEditTest.costData();
    }

    private static List<String> run(String params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(BalanceReCalPartitionTask.class.getName());
        job.setParams(Map.of("params", params, "timestamp", 123L));
        JobClient.dispatch(job);
        // The first dispatched job is the task itself, so skipping it leaves only the sub-jobs it
        // spawned.
        return JobClient.getDispatchedJobs().stream().skip(1).map(j -> (String) j.getParams().get("param"))
                .collect(Collectors.toList());
    }

    private static MessageInfo message() {
        return MessageCenterServiceHelper.getSentMessages().get(0);
    }

    @Test
    void oneSubJobPerMaterialBatchRebuildsItsBalancesFromPeriod() {
        List<String> batches = run("{\"batchmatsize\":1,\"costAccColl\":[101],\"period\":2}");
        assertEquals(2, batches.size());
        assertEquals(List.of(true, true), List.of(batches.get(0).contains("\"materialIdSet\":[11]"),
                batches.get(1).contains("\"materialIdSet\":[12]")));
        assertEquals("0/0 0/6 4/40 -4/-34", bal("cal_balance", 101, 11, null, 202402));
        assertNull(bal("cal_balance", 101, 11, null, 202401));
        assertNull(bal("cal_balance", 102, 11, null, 202402));
        assertEquals("余额重算计算成功。", message().getContent());
        assertEquals(List.of(1L), message().getUserIds());
    }

    @Test
    void endMaterialAloneTakesEveryMaterialUpToIt() {
        assertEquals(List.of(true), run("{\"batchmatsize\":5,\"materialTo\":11}").stream()
                .map(p -> p.contains("\"materialIdSet\":[11]")).collect(Collectors.toList()));
    }

    @Test
    void stopRowOfTheRunEndsItWhileWaitingForAFreeSlot() {
        save("im_invdbparam", 1L, "org", 123L);
        List<String> batches = run("{\"batchmatsize\":1,\"concurrency\":1}");
        assertEquals(1, batches.size());
        assertEquals("123:人工强行停止", message().getContent());
        assertEquals("0/0 7/70 0/0 7/70", bal("cal_balance", 102, 11, null, 202401));
        assertNull(bal("cal_balance", 101, 12, null, 202401));
    }
}
