/*
 * The supplement-sign business service of the punch-management app, reached through the
 * platform's call into an app's service by name (WTCServiceHelper.invokeWtcWtpmBizService).
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.util.Set;

/**
 * 补签业务服务
 */
public interface ISupSignService {

    /**
     * 原始卡失效、生效后更新补签额度池的已用次数
     *
     * @param signCardIds 原始卡id
     * @param opType 0-失效，1-生效
     */
    void signCardValidOpUpdateSupQuotaPool(Set<Long> signCardIds, String opType);
}
