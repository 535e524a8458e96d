// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the root org from the host's settings.
package kd.bos.servicehelper.org;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root org id of the tenant (setting "rootOrgId"); throws when the host has none. */
    public static long getRootOrgId() {
        Object value = Store.setting("rootOrgId");
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            throw new KDBizException("No root org is set up (setting rootOrgId).");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("The root org id is not a number: " + value);
        }
    }
}
