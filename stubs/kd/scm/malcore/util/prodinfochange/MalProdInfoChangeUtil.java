// Stand-in for the maker's library kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil. Rule: a product change bill influences mall orders when one of its changed fields (entryentity rows: fieldname, oldvalue, newvalue) is a field orders copy — price, taxprice, taxrate, taxrateid or unit — and that row's new value differs from its old value.
package kd.scm.malcore.util.prodinfochange;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MalProdInfoChangeUtil {

    /** Goods fields a mall order takes over, so changing them would contradict existing orders. */
    private static final Set<String> ORDER_FIELDS = new HashSet<>(Arrays.asList("price", "taxprice", "taxrate", "taxrateid", "unit"));

    /** True when the change bill changes at least one order field (field names compared trimmed, ignoring case). */
    public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject changeBill) {
        if (changeBill == null) {
            return false;
        }
        for (DynamicObject row : changeBill.getDynamicObjectCollection("entryentity")) {
            String field = row.getString("fieldname");
            if (field == null || !ORDER_FIELDS.contains(field.trim().toLowerCase())) {
                continue;
            }
            if (!Objects.equals(blankToNull(row.getString("oldvalue")), blankToNull(row.getString("newvalue")))) {
                return true;
            }
        }
        return false;
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
