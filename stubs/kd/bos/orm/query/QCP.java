// Stand-in for the host platform's kd.bos.orm.query.QCP: the compare operators of a QFilter.
package kd.bos.orm.query;

/**
 * Only these operators are defined here; the platform's QCP has more, such as large_than.
 */
public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String is_null = "is null";
    public static final String like = "like";
}
