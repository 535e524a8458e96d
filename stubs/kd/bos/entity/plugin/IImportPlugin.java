// Stand-in for the host platform's kd.bos.entity.plugin.IImportPlugin: called for each imported row; false drops the row.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs);
}
