/*
 * Runs one operation plug-in outside the host platform, driven by a JSON file, and prints what the
 * operation produced. It first clears the helper tables and the list-data cache, then saves the
 * input store rows so plug-in queries see them. It then builds the input entities and creates the
 * plug-in by class name. The plug-in's events fire in a fixed order: prepare properties, add
 * validators, each validator in turn, then the transaction events. It waits for common-pool
 * background work and returns errors, warnings, the cancel flag, the rows that passed validation
 * and a dump of every table.
 */
package example;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

/**
 * 操作运行器：代替宿主平台，对一份 JSON 输入执行一次操作并输出结果
 */
public final class OperationRunner {

    /**
     * Accepts a bare date of 10 characters or a date plus a space and a time of 19 characters;
     * toValue uses the length to choose the parse pattern.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private OperationRunner() {
    }

    /**
     * args[0] is the input path. OrderedField keeps the JSON key order, so store tables, entity
     * fields and output keys follow the input order.
     */
    public static void main(String[] args) throws Exception {
        String text = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        JSONObject result = run(JSON.parseObject(text, Feature.OrderedField));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat));
    }

    /**
     * 执行一次操作：写入 store，依次触发插件事件与校验器，等待后台任务后返回结果
     */
    public static JSONObject run(JSONObject input) throws Exception {
        // Both are cleared before seeding, so rows or cached list data left by an earlier run in
        // the same JVM cannot leak into this one.
        HRBaseServiceHelper.clearAll();
        SignCardBatchService.clearListDataCache();
        // Each key is an entity name and its array holds that entity's rows. They are saved before
        // the plug-in is created.
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            for (String name : store.keySet()) {
                List<DynamicObject> rows = toRows(name, store.getJSONArray(name));
                new HRBaseServiceHelper(name).save(rows.toArray(new DynamicObject[0]));
            }
        }
        String entity = input.getString("entity");
        String operation = input.getString("operation");
        // entities shrinks as validators reject rows. inputEntities keeps the full input order, so
        // message indexes refer to input positions.
        List<DynamicObject> entities = toRows(entity, input.getJSONArray("entities"));
        List<DynamicObject> inputEntities = new ArrayList<>(entities);

        // The class needs a no-argument constructor. Reflection failures and a failed cast happen
        // outside the try, so they propagate out of run instead of becoming an error entry.
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class
            .forName(input.getString("plugin")).getDeclaredConstructor().newInstance();
        OperateOption option = OperateOption.create();
        JSONObject variables = input.getJSONObject("variables");
        if (variables != null) {
            // Non-string variables are stored as JSON text, so the number 3 becomes "3" and an
            // object becomes its JSON string.
            variables.forEach((key, value) -> option.setVariableValue(key,
                value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        plugIn.setOption(option);
        plugIn.setBillEntityType(toEntityType(entity, entities));

        JSONObject result = new JSONObject(true);
        JSONArray errors = new JSONArray();
        JSONArray warnings = new JSONArray();
        result.put("errors", errors);
        result.put("warnings", warnings);
        // Stays false unless beginOperationTransaction cancels the operation in execute.
        boolean cancelled = false;
        try {
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            plugIn.onAddValidators(validatorsArgs);
            // Validators run in the order the plug-in added them. Each one sees only the rows that
            // no earlier validator rejected.
            for (AbstractValidator validator : validatorsArgs.getValidators()) {
                ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.size()];
                for (int i = 0; i < extended.length; i++) {
                    // The index is the row's position in inputEntities. If row 0 was rejected
                    // earlier, the remaining first row still reports index 1.
                    extended[i] = new ExtendedDataEntity(entities.get(i), inputEntities.indexOf(entities.get(i)));
                }
                validator.setContext(extended, operation, entity, option);
                validator.initialize();
                validator.validate();
                validator.getErrors().forEach((data, messages) -> messages.forEach(message -> errors.add(message(data, message))));
                validator.getWarnings().forEach((data, messages) -> messages.forEach(message -> warnings.add(message(data, message))));
                // Rows are matched by identity against the data entities that have errors.
                // Warnings never remove a row.
                entities.removeIf(row -> validator.getErrors().keySet().stream().anyMatch(data -> data.getDataEntity() == row));
            }
            // When every row was rejected, no transaction event fires and cancelled stays false.
            if (!entities.isEmpty()) {
                cancelled = execute(plugIn, operation, input.getString("operationType"), entity, entities);
            }
        } catch (RuntimeException exception) {
            JSONObject error = new JSONObject(true);
            error.put("index", -1);
            error.put("message", exception.getMessage());
            errors.add(error);
        }
        // Waits up to 30 seconds for tasks on the common pool, such as asynchronous bill jobs, so
        // their store writes appear in the output. A timeout is not reported.
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        result.put("cancelled", cancelled);
        result.put("entities", entities.stream().map(OperationRunner::toJson).collect(Collectors.toList()));
        JSONObject storeOut = new JSONObject(true);
        HRBaseServiceHelper.getAllTables().forEach((name, rows) ->
            storeOut.put(name, rows.stream().map(OperationRunner::toJson).collect(Collectors.toList())));
        result.put("store", storeOut);
        return result;
    }

    /**
     * The events fire in the order before, begin, persist, end, after. It returns true only when
     * begin cancels, and then nothing is persisted and end and after are skipped.
     */
    private static boolean execute(AbstractOperationServicePlugIn plugIn, String operation, String operationType,
        String entity, List<DynamicObject> entities) {
        DynamicObject[] data = entities.toArray(new DynamicObject[0]);
        plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, data));
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operation, data);
        plugIn.beginOperationTransaction(beginArgs);
        if (beginArgs.isCancelOperation()) {
            return true;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        // "delete" removes the rows by id and "donothing" skips persistence. Any other value,
        // including a missing one, saves the rows.
        if ("delete".equals(operationType)) {
            List<Long> ids = entities.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            helper.deleteByFilter(new QFilter("id", "in", ids).toArray());
        } else if (!"donothing".equals(operationType)) {
            helper.save(data);
        }
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(operation, data));
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operation, data));
        return false;
    }

    private static JSONObject message(ExtendedDataEntity data, String text) {
        JSONObject message = new JSONObject(true);
        message.put("index", data.getDataEntityIndex());
        message.put("billno", data.getBillNo());
        message.put("message", text);
        return message;
    }

    /**
     * Fields come only from the first row. A collection value becomes an entry type and anything
     * else a field mapped to its own name. Keys that appear only in later rows are not registered,
     * and an empty list yields a type with no fields.
     */
    private static MainEntityType toEntityType(String entity, List<DynamicObject> entities) {
        MainEntityType type = new MainEntityType(entity);
        if (!entities.isEmpty()) {
            entities.get(0).getValues().forEach((key, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    type.getAllEntities().put(key, new EntryType(key));
                } else {
                    type.getAllFields().put(key, key);
                }
            });
        }
        return type;
    }

    /**
     * A null array gives an empty list. Each item must be a JSON object, otherwise the cast fails.
     */
    private static List<DynamicObject> toRows(String name, JSONArray array) {
        List<DynamicObject> rows = new ArrayList<>();
        if (array != null) {
            array.forEach(item -> rows.add(toDynamicObject(name, (JSONObject) item)));
        }
        return rows;
    }

    private static DynamicObject toDynamicObject(String name, JSONObject json) {
        DynamicObject row = new DynamicObject(name);
        json.forEach((key, value) -> row.getValues().put(key, toValue(key, value)));
        return row;
    }

    /**
     * A nested object becomes a DynamicObject named by its key, and an array becomes a collection
     * of such rows. Integer and BigInteger become long, and strings matching DATE become a Date.
     * All other values, such as Long, BigDecimal or Boolean, pass through unchanged.
     */
    private static Object toValue(String key, Object value) {
        if (value instanceof JSONObject) {
            return toDynamicObject(key, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection collection = new DynamicObjectCollection(key);
            collection.addAll(toRows(key, (JSONArray) value));
            return collection;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            try {
                // Parsing uses the default time zone. A 10-character string is read as midnight of
                // that day.
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
                    .parse((String) value);
            } catch (ParseException exception) {
                // Store and entity rows are converted before the try in run, so a date that fails
                // to parse aborts the whole run.
                throw new IllegalArgumentException(exception);
            }
        }
        return value;
    }

    /**
     * This is the inverse of toValue. A Date is always written with a time part, so a date-only
     * input comes back with 00:00:00 appended.
     */
    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) value).getValues().forEach((key, item) -> json.put(key, toJson(item)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(OperationRunner::toJson).collect(Collectors.toList());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
