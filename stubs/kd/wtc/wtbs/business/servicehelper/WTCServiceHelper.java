// Stand-in for the attendance base service's remote calls: logs the call and hands it on to this app's service of that name.
package kd.wtc.wtbs.business.servicehelper;

import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtpm.business.service.WtpmBizServiceFactory;

public final class WTCServiceHelper {

    private static final Log LOG = LogFactory.getLog(WTCServiceHelper.class);

    private WTCServiceHelper() {
    }

    public static void invokeWtcWtpmBizService(String serviceName, String methodName, Object[] args) {
        LOG.info("invokeWtcWtpmBizService {}.{} args:{}", serviceName, methodName, Arrays.deepToString(args));
        Object service = WtpmBizServiceFactory.getService(serviceName);
        Method method = Arrays.stream(service.getClass().getMethods())
            .filter(candidate -> candidate.getName().equals(methodName) && candidate.getParameterCount() == args.length)
            .findFirst().orElseThrow();
        try {
            method.invoke(service, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(serviceName + "." + methodName, e);
        }
    }
}
