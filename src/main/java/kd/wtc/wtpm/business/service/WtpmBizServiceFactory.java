/*
 * The business services that the punch-management app offers other apps, by service name; the
 * platform looks an implementation up here when a call names this app's service.
 */
package kd.wtc.wtpm.business.service;

import java.util.Map;

import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;

/**
 * 考勤打卡管理业务服务的注册
 */
public final class WtpmBizServiceFactory {

    private static final Map<String, Object> SERVICES = Map.of("ISupSignService", new SupSignService());

    private WtpmBizServiceFactory() {
    }

    /**
     * 按服务名取服务实现，未注册时为 null
     */
    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
