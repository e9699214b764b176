package kd.fi.cal.formplugin;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DbStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** Each test starts on an empty database, as user 1 of org 1, with no task or message left over. */
public abstract class CalTestBase {

    @BeforeEach
    void resetPlatform() {
        DbStore.reset();
        JobClient.clearDispatchedJobs();
        MessageCenterServiceHelper.clearSentMessages();
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(1L);
    }

    /** Saves a new object of the entity with that id and the given name, value pairs. */
    protected static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
