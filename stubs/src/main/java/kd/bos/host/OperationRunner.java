/*
 * Stand-in for the host's part of an operation: it loads the store and the rows from a JSON input,
 * creates the named plug-in and calls its events in the host's order, and tells what came of it.
 * Usage: OperationRunner <plug-in class> <operation key> <entity> <input.json>, where the input is
 * {"store": {entity: [rows]}, "option": {name: value}, "data": [rows]}. Nested objects are
 * referenced rows, "yyyy-MM-dd" strings dates, whole numbers longs, and a data row holding only
 * "id" is the stored row with that id.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationRunner {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES, JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));

    /** What came of a run: the errors by row id, the option variables it set, and a failure. */
    public static class Result {
        public final Map<Long, List<String>> errors = new LinkedHashMap<>();
        public final Map<String, String> variables = new LinkedHashMap<>();
        public String failure;
    }

    public static void main(String[] args) throws Exception {
        String input = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
        Result result = run(args[0], args[1], args[2], input);
        result.errors.forEach((id, messages) -> messages.forEach(m -> System.out.println("error, row " + id + ": " + m)));
        result.variables.forEach((name, value) -> System.out.println("option " + name + ": " + value));
        if (result.failure != null) {
            System.out.println("failed and rolled back: " + result.failure);
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> entity : HRBaseServiceHelper.STORE.entrySet()) {
            System.out.println("store " + entity.getKey() + ":");
            for (DynamicObject row : entity.getValue().values()) {
                System.out.println("  " + MAPPER.writeValueAsString(row));
            }
        }
    }

    public static Result run(String plugInClass, String operationKey, String entity, String input) throws Exception {
        JsonNode json = MAPPER.readTree(input);
        HRBaseServiceHelper.STORE.clear();
        json.path("store").fields().forEachRemaining(rows -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(rows.getKey());
            rows.getValue().forEach(row -> helper.saveOne((DynamicObject) toValue(row)));
        });
        OperateOption option = new OperateOption();
        json.path("option").fields().forEachRemaining(v -> option.setVariableValue(v.getKey(),
                v.getValue().isTextual() ? v.getValue().asText() : v.getValue().toString()));
        Map<String, String> given = new LinkedHashMap<>(option.getVariables());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (JsonNode row : json.path("data")) {
            rows.add(row.size() == 1 && row.has("id") ? helper.queryOne(row.get("id").asLong()) : (DynamicObject) toValue(row));
        }

        Result result = new Result();
        try {
            AbstractOperationServicePlugIn plugIn =
                    (AbstractOperationServicePlugIn) Class.forName(plugInClass).getDeclaredConstructor().newInstance();
            plugIn.setOption(option);
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugIn.onAddValidators(validators);
            for (Iterator<AbstractValidator> it = validators.getValidators().iterator(); it.hasNext() && !rows.isEmpty();) {
                ExtendedDataEntity[] checked = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
                AbstractValidator validator = it.next();
                validator.initialize(checked, option);
                validator.validate();
                for (ExtendedDataEntity row : checked) {
                    if (!row.getErrors().isEmpty()) {
                        result.errors.computeIfAbsent(row.getDataEntity().getLong("id"), id -> new ArrayList<>()).addAll(row.getErrors());
                        rows.remove(row.getDataEntity());
                    }
                }
            }
            if (rows.isEmpty()) {
                return result;
            }

            DynamicObject[] data = rows.toArray(new DynamicObject[0]);
            plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(data));
            try (TXHandle tx = TX.required()) {
                try {
                    plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(data));
                    if ("audit".equals(operationKey)) {
                        rows.forEach(row -> row.set("billstatus", "C"));
                    }
                    // Only the save and audit keys write the rows to the store here, so any other
                    // key, delete among them, leaves the store as it was, unlike the platform,
                    // whose delete operation removes the rows.
                    if ("save".equals(operationKey) || "audit".equals(operationKey)) {
                        helper.updateDatas(data);
                    }
                    plugIn.endOperationTransaction(new EndOperationTransactionArgs(data));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    result.failure = e.toString();
                    return result;
                }
            }
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(data));
        } finally {
            option.getVariables().forEach((name, value) -> {
                if (!value.equals(given.get(name))) {
                    result.variables.put(name, value);
                }
            });
        }
        return result;
    }

    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            DynamicObject row = new DynamicObject();
            node.fields().forEachRemaining(field -> row.set(field.getKey(), toValue(field.getValue())));
            return row;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isTextual() && node.asText().matches(DATE)) {
            return new java.util.Date(java.sql.Date.valueOf(node.asText()).getTime());
        }
        return MAPPER.convertValue(node, Object.class);
    }
}
