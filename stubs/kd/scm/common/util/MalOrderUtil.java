// Stand-in for the maker's library kd.scm.common.util.MalOrderUtil: whether the default mall version is on (scenario setting "defaultMalVersion", default true).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MalOrderUtil {

    public static boolean getDefaultMalVersion() {
        Object value = Store.setting("defaultMalVersion");
        return value == null || DynamicObject.toBoolean(value);
    }
}
