/*
 * Checks on save that each mapping record's platform matches the source of the goods it
 * references. A first pass collects the distinct nonzero ecgoods ids and loads them as
 * pbd_mallgoods in one cache call. A second pass compares platform with the source of ecgoods and
 * of goods separately. A record that mismatches on both gets two messages.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 标准商品映射关系，保存校验
 *
 */

public class PmmProMatMappingSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
        // The set drops repeated ids across the batch, and an id of zero means no ecgoods is set.
        Set<Long> ecGoodsIdSet = new HashSet<Long>(this.getDataEntities().length);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            long ecGoodsId = dyn.getLong("ecgoods_id");
            if (ecGoodsId != 0) {
                ecGoodsIdSet.add(ecGoodsId);
            }
        }
        //一次完全加载电商商品到缓存
        BusinessDataServiceHelper.loadFromCache(ecGoodsIdSet.toArray(), "pbd_mallgoods");

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            String platform = dyn.getString("platform");
            //验证电商商品的平台与映射信息的平台是否相同
            if (null != dyn.get("ecgoods")
                    && !StringUtils.equals(platform, dyn.getString("ecgoods.source"))) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("商品{0}不属于{1}商品，请修改。",
                                "PmmProMatMappingSaveValidator_0",
                                "scm-pmm-opplugin", new Object[]{dyn.getString("ecgoods.name"),
                                		EcPlatformEnum.fromVal(platform).getName()}));
            }
            // Same check for the goods reference, with the same message key.
            if (null != dyn.get("goods")
                    && !StringUtils.equals(platform, dyn.getString("goods.source"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}不属于{1}商品，请修改。",
                        "PmmProMatMappingSaveValidator_0", "scm-pmm-opplugin",
                        new Object[] { dyn.getString("goods.name"),
                        		EcPlatformEnum.fromVal(platform).getName() }));
            }

        }
    }
}
