// Stand-in for the attendance base service's permission fields of files: org, employee and version of each file.
package kd.wtc.wtbs.business.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.attfileauth.AttFileAuth;

public final class HRAuthUtil {

    private HRAuthUtil() {
    }

    /**
     * 每个档案一个映射：attFileBoId、org（组织 id）、employee.id、attFileId（版本 id），均为 Long
     */
    public static List<Map<String, Object>> getAuthFieldByAttFileBatch(List<AttFileAuth> attFileAuths) {
        List<Map<String, Object>> result = new ArrayList<>(attFileAuths.size());
        for (AttFileAuth auth : attFileAuths) {
            DynamicObject attFile = auth.getAttFile();
            Map<String, Object> fields = new HashMap<>(8);
            fields.put("attFileBoId", auth.getAttFileBoId());
            fields.put("org", attFile.getLong("org.id"));
            fields.put("employee.id", attFile.getLong("employee.id"));
            fields.put("attFileId", attFile.getLong("id"));
            result.add(fields);
        }
        return result;
    }
}
