/*
 * Runs one operation through OperationRunner from a lenient JSON request, then reads from its
 * output the stored rows of an entity, one row by id, or the messages of a kind.
 */
package kd.wtc.wtpm;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.OperationRunner;

/**
 * 经运行器执行一次操作，并读取其输出
 */
final class RunnerSupport {

    private RunnerSupport() {
    }

    /**
     * 执行一次操作；输入为宽松 JSON（单引号、无引号键）
     */
    static JSONObject run(String input) throws Exception {
        // OrderedField keeps the key order of the input in the parsed request.
        return OperationRunner.run(JSON.parseObject(input, Feature.OrderedField));
    }

    static JSONArray rows(JSONObject output, String entity) {
        JSONArray rows = output.getJSONObject("store").getJSONArray(entity);
        // An entity missing from the store gives an empty array, so tests can count zero rows.
        return rows == null ? new JSONArray() : rows;
    }

    static JSONObject row(JSONObject output, String entity, long id) {
        // Null when no row of the entity has that id.
        return rows(output, entity).stream().map(JSONObject.class::cast)
            .filter(row -> row.getLongValue("id") == id).findFirst().orElse(null);
    }

    static List<String> messages(JSONObject output, String kind) {
        // kind names an output array such as "errors"; the message of each item is taken in order.
        return output.getJSONArray(kind).stream().map(item -> ((JSONObject) item).getString("message"))
            .collect(Collectors.toList());
    }
}
