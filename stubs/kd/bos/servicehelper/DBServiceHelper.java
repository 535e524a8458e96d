// Stand-in for the host platform's kd.bos.servicehelper.DBServiceHelper: fresh ids from a sequence of the embedded database.
package kd.bos.servicehelper;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    /** {@code count} new ids, unique across all tables (the table name only names the caller's use). */
    public static long[] genLongIds(String tableName, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative id count for " + tableName + ": " + count);
        }
        long[] ids = new long[count];
        String sql = "SELECT NEXT VALUE FOR " + DB.ID_SEQUENCE + " AS fid FROM SYSTEM_RANGE(1, ?)";
        try (DataSet dataSet = DB.queryDataSet("DBServiceHelper.genLongIds", DBRoute.of("sys"), sql,
                new Object[] {count})) {
            Iterator<Row> rows = dataSet.iterator();
            for (int i = 0; i < count; i++) {
                ids[i] = rows.next().getLong("fid");
            }
        }
        return ids;
    }
}
