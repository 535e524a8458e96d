// Stand-in for the host platform's kd.bos.form.plugin.impt.ImportBillData: one imported bill, its data and its row in the file.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportBillData {

    private final Map<String, Object> data;
    private final int startIndex;

    public ImportBillData(Map<String, Object> data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStartRowIndex() {
        return startIndex;
    }
}
