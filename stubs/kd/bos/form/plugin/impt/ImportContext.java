// Stand-in for the host platform's kd.bos.form.plugin.impt.ImportContext: the entity and the options of an import.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {

    private final String entityName;
    private final Map<String, Object> option;

    public ImportContext(String entityName, Map<String, Object> option) {
        this.entityName = entityName;
        this.option = option;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
