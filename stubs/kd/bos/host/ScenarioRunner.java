// Host stand-in, the start: runs a scenario file (JSON) the way the platform would run the app. The scenario gives the
// stored rows per entity ("data"), optional SQL for the embedded database ("sql"), the settings the stand-ins read
// ("settings"), and "steps", each one of:
//   {"operation": "save", "entity": "pmm_prodmanage", "ids": [1, 2] | "records": [{...}], "options": {"k": "v"}}
//   {"import": "pmm_prodmatmapping", "rows": [{...}], "options": {"importtype": "new"}}
//   {"upgrade": "kd.scm.pmm.opplugin.PmmProdMatMappingUpgradeOp", "dbKey": "pur"}
//   {"event": "pmm_unitmapping.updateecgoods", "payload": {...}}
// It prints what each step gave back, then the rows of the entities named in "show" and the tables named in "showTables".
// Usage: ScenarioRunner <scenario.json>
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class ScenarioRunner {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private final PrintStream out;

    public ScenarioRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ScenarioRunner <scenario.json>");
            System.exit(2);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> scenario = MAPPER.readValue(new File(args[0]), Map.class);
        new ScenarioRunner(System.out).run(scenario);
    }

    /** Loads the scenario's settings, rows and SQL into a fresh store and database, runs its steps and prints the rows. */
    @SuppressWarnings("unchecked")
    public void run(Map<String, Object> scenario) {
        Store.reset();
        for (Map.Entry<String, Object> setting : map(scenario.get("settings")).entrySet()) {
            Store.putSetting(setting.getKey(), setting.getValue());
        }
        for (Map.Entry<String, Object> table : map(scenario.get("data")).entrySet()) {
            for (Map<String, Object> row : (List<Map<String, Object>>) table.getValue()) {
                Store.insert(table.getKey(), row);
            }
        }
        for (Object sql : list(scenario.get("sql"))) {
            DB.execute(DBRoute.of("sys"), String.valueOf(sql));
        }
        int number = 0;
        for (Object step : list(scenario.get("steps"))) {
            out.print("step " + (++number) + ": ");
            step(map(step));
        }
        for (Object entity : list(scenario.get("show"))) {
            out.println("rows of " + entity + ":");
            for (Map<String, Object> row : Store.dump(String.valueOf(entity))) {
                out.println("  " + json(row));
            }
        }
        for (Object table : list(scenario.get("showTables"))) {
            out.println("rows of table " + table + ":");
            try (DataSet rows = DB.queryDataSet("ScenarioRunner", DBRoute.of("sys"), "select * from " + table)) {
                for (Row row : rows) {
                    out.println("  " + json(((MapDataSet.MapRow) row).getValues()));
                }
            }
        }
    }

    /** Runs one step and prints its outcome; returns what the step gave back. */
    @SuppressWarnings("unchecked")
    public Object step(Map<String, Object> step) {
        if (step.containsKey("operation")) {
            String entity = String.valueOf(step.get("entity"));
            String operation = String.valueOf(step.get("operation"));
            OperateOption option = OperateOption.create();
            for (Map.Entry<String, Object> variable : map(step.get("options")).entrySet()) {
                option.setVariableValue(variable.getKey(), String.valueOf(variable.getValue()));
            }
            DynamicObject[] records;
            if (step.containsKey("records")) {
                List<DynamicObject> given = new ArrayList<>();
                for (Object record : list(step.get("records"))) {
                    given.add(Records.fromScenario(entity, map(record)));
                }
                records = given.toArray(new DynamicObject[0]);
            } else {
                records = OperationEngine.load(entity, list(step.get("ids")).toArray());
            }
            OperationResult result = OperationEngine.execute(operation, entity, records, option);
            out.println("operation " + entity + "." + operation + " success=" + result.isSuccess()
                    + " ids=" + result.getSuccessPkIds());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                out.println("  message" + (info.getPkValue() == null ? "" : " (" + info.getPkValue() + ")") + ": " + info.getMessage());
            }
            return result;
        }
        if (step.containsKey("import")) {
            String entity = String.valueOf(step.get("import"));
            ImportLogger logger = new ImportLogger();
            ApiResult result = importRows(entity, (List<Map<String, Object>>) (List<?>) list(step.get("rows")),
                    map(step.get("options")), logger);
            out.println("import " + entity + " " + json(result.getData()));
            for (String message : logger.getMessages()) {
                out.println("  message: " + message);
            }
            return result;
        }
        if (step.containsKey("upgrade")) {
            if (!list(Metadata.entity("upgrades").get("upgrades")).contains(step.get("upgrade"))) {
                throw new IllegalArgumentException("not a registered upgrade service: " + step.get("upgrade"));
            }
            IUpgradeService service = (IUpgradeService) OperationEngine.newInstance(String.valueOf(step.get("upgrade")));
            UpgradeResult result = service.beforeExecuteSqlWithResult(null, null, String.valueOf(step.get("dbKey")), null);
            out.println("upgrade " + step.get("upgrade") + " success=" + result.isSuccess());
            out.println("  log: " + result.getLog());
            if (result.getErrorInfo() != null) {
                out.println("  error: " + result.getErrorInfo());
            }
            return result;
        }
        if (step.containsKey("event")) {
            EventServiceHelper.triggerEventSubscribe(String.valueOf(step.get("event")), json(step.get("payload")));
            out.println("event " + step.get("event") + " raised");
            return null;
        }
        throw new IllegalArgumentException("unknown step: " + step);
    }

    /**
     * Imports rows into an entity through its registered import plug-in: an IImportPlugin sees each row first (false drops
     * it); a BatchImportPlugin gets beforeSave, then save, which saves the remaining bills through the save operation.
     */
    public static ApiResult importRows(String entity, List<Map<String, Object>> rows, Map<String, Object> options, ImportLogger logger) {
        String pluginName = Metadata.importPlugin(entity);
        Object plugin = pluginName == null ? new BatchImportPlugin() : OperationEngine.newInstance(pluginName);
        BatchImportPlugin batch = plugin instanceof BatchImportPlugin ? (BatchImportPlugin) plugin : new BatchImportPlugin();
        batch.initialize(new ImportContext(entity, options));
        List<ImportBillData> bills = new ArrayList<>();
        int index = 0;
        for (Map<String, Object> row : rows) {
            index++;
            Map<String, Object> data = new LinkedHashMap<>(row);
            if (plugin instanceof IImportPlugin) {
                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                if (!((IImportPlugin) plugin).beforeImportData(data, options, logs)) {
                    for (ImportLogger.ImportLog log : logs) {
                        logger.log(index, log.getMessage());
                    }
                    logger.fail();
                    continue;
                }
            }
            bills.add(new ImportBillData(data, index));
        }
        return batch.importBills(bills, logger);
    }

    private static Map<String, Object> map(Object value) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
        return map;
    }

    private static List<Object> list(Object value) {
        @SuppressWarnings("unchecked")
        List<Object> list = value instanceof List ? (List<Object>) value : Collections.emptyList();
        return list;
    }

    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            return String.valueOf(value);
        }
    }
}
