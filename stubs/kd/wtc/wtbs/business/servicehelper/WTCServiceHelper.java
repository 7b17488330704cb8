// Stand-in for the attendance base service's remote calls: only logs service, method and arguments.
package kd.wtc.wtbs.business.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class WTCServiceHelper {

    private static final Log LOG = LogFactory.getLog(WTCServiceHelper.class);

    private WTCServiceHelper() {
    }

    public static void invokeWtcWtpmBizService(String serviceName, String methodName, Object[] args) {
        LOG.info("invokeWtcWtpmBizService {}.{} args:{}", serviceName, methodName, Arrays.deepToString(args));
    }
}
