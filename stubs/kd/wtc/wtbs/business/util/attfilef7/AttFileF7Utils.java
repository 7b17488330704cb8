// Stand-in for the attendance base service's file F7 helper: builds permission views from current file versions in the store.
package kd.wtc.wtbs.business.util.attfilef7;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.attfileauth.AttFileAuth;

public final class AttFileF7Utils {

    private AttFileF7Utils() {
    }

    /**
     * 每个有当前版本的档案 bo 一个对象；无当前版本的档案不在结果中
     */
    public static List<AttFileAuth> getAttFileAuthList(List<Long> boIds) {
        if (boIds == null || boIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] versions = new HRBaseServiceHelper("wtp_attfilebase").query("id,boid,org,employee",
            new QFilter("boid", "in", new HashSet<>(boIds)).and("iscurrentversion", "=", Boolean.TRUE).toArray());
        Map<Long, AttFileAuth> byBoId = new LinkedHashMap<>();
        for (DynamicObject version : versions) {
            byBoId.putIfAbsent(version.getLong("boid"), new AttFileAuth(version.getLong("boid"), version));
        }
        return new ArrayList<>(byBoId.values());
    }
}
