// Stand-in for the maker's library kd.scm.common.ecapi.util.EmalParamsUtil: the e-commerce platforms the company has opened (pmm_ecadmit rows).
package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EmalParamsUtil {

    /**
     * The distinct platform values of the pmm_ecadmit rows that are enabled (enable "1") and
     * opened (openstatus "2"), in platform order.
     */
    public static List<String> getOpenedEmalNumberList() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("openstatus", "=", "2"));
        List<String> platforms = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_ecadmit", "platform", filter.toArray(), "platform")) {
            String platform = row.getString("platform");
            if (StringUtils.isNotBlank(platform) && !platforms.contains(platform)) {
                platforms.add(platform);
            }
        }
        return platforms;
    }
}
