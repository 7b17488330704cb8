package kd.wtc.wtpm.business.signcard;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 签卡通用服务
 */
public final class SignCardCommonService {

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
        int offset = "E".equals(pointTag) ? -1 : ("F".equals(pointTag) ? 1 : 0);
        if (offset == 0) {
            return signDate;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(signDate);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /**
     * 设置提交日期为当前时间
     */
    public static void setSubmitDate(DynamicObject[] bills) {
        if (bills == null) {
            return;
        }
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("submitdate", now);
        }
    }
}
