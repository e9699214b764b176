// Stand-in of the platform type kd.bos.servicehelper.DispatchServiceHelper, written from this module's calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/** Calls a service object the host registered under app id and service name. */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // The other application's service the module calls; see kd.fi.calx.RefreshGroupRecordService.
        registerBizService("calx", "RefreshGroupRecordService", new kd.fi.calx.RefreshGroupRecordService());
    }

    /** Host: registers the object that answers invokeBizService(cloud, appId, serviceName, ...). */
    public static void registerBizService(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " registered for app " + appId);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    continue;
                }
            }
        }
        throw new KDBizException("No method " + methodName + " with " + args.length + " parameters on service " + serviceName);
    }
}
