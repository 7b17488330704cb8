/*
 * Helpers shared by the sign-card and supplement-sign operations: the shift-belong date of a sign
 * (the day before for point tag E, the day after for F) and the submit date stamped on bills.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 签卡通用服务
 */
public final class SignCardCommonService {

    private static final String POINT_TAG_E = "E";

    private static final String POINT_TAG_F = "F";

    private SignCardCommonService() {
    }

    /**
     * 班次归属日：卡点标识 E 取前一天，F 取后一天，其余取签卡日期
     *
     * @param supSignInfo 补签信息
     * @return 归属日，无签卡日期时为 null
     */
    public static Date getShiftBelongDate(DynamicObject supSignInfo) {
        Date signDate = supSignInfo == null ? null : supSignInfo.getDate("signdate");
        if (signDate == null) {
            return null;
        }
        String pointTag = supSignInfo.getString("pointtag");
        if (POINT_TAG_E.equals(pointTag)) {
            return WTCDateUtils.getBeforeDate(signDate);
        }
        return POINT_TAG_F.equals(pointTag) ? WTCDateUtils.getNextDate(signDate) : signDate;
    }

    /**
     * 设置提交日期为当前时间
     */
    public static void setSubmitDate(DynamicObject[] bills) {
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("submitdate", now);
        }
    }
}
