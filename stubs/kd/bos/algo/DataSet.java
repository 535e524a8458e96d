// Stand-in for the host platform's kd.bos.algo.DataSet: a forward-only set of rows, closed after use.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    Row next();

    boolean hasNext();

    @Override
    void close();
}
