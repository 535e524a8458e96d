// Stand-in for the host platform's kd.bos.entity.plugin.ImportLogger: the messages of an import, per row; a failed row is not imported.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private final Set<Integer> failedRows = new LinkedHashSet<>();
    private int lastRow;

    /** Records a message on a row; fail() then marks that row failed. */
    public ImportLogger log(int row, String message) {
        lastRow = row;
        messages.add(row + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failedRows.add(lastRow);
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Set<Integer> getFailedRows() {
        return failedRows;
    }

    /** A message about one field of a row. */
    public static class ImportLog {
        private final String field;
        private final String message;

        public ImportLog(String field, String message) {
            this.field = field;
            this.message = message;
        }

        public String getField() {
            return field;
        }

        public String getMessage() {
            return message;
        }
    }
}
