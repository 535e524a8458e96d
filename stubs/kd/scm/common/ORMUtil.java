// Stand-in for the maker's library kd.scm.common.ORMUtil: loads records by a map of field -> {compare operator -> value} conditions.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    /**
     * Loads the records of the entity with the selected properties that meet every condition;
     * e.g. {"enable": {"=": "1"}, "status": {"=": "C"}} loads the enabled, audited records.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Map<String, Object>> field : params.entrySet()) {
                if (field.getValue() == null) {
                    continue;
                }
                for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                    filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
                }
            }
        }
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters.toArray(new QFilter[0]));
    }
}
