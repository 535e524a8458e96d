// Stand-in for the host platform's kd.bos.algo.Row: one row of a DataSet, read by column name.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);
}
