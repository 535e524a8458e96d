/*
 * Checks address records before save. Each record's administrative division (the address field) is
 * read from bd_admindivision in one query for the whole batch. A division must be deep enough for
 * its country, and for a municipality. Phone and email are then format-checked, but only when the
 * division was found. Every error is attached to the record that caused it.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ValidateMatchUtil;

/**
 * 地址保存校验器
 */
public class PmmAddressSaveValidator extends AbstractValidator {


    /**
     * Adds the fields that validate reads, plus number, name and default, to the property set so
     * they are loaded on the data entities.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("address");
        set.add("phone");
        set.add("email");
        set.add("default");
        set.add("number");
        set.add("name");
        return set;
    }

    @Override
    public void validate() {
        // Distinct division ids let one query serve the whole batch instead of one query per
        // record.
        Set<Long> admindivisionIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject addressDyn = dataEntity.getDataEntity();
            admindivisionIdSet.add(addressDyn.getLong("address"));
        }
        DynamicObjectCollection admindivisionDyns = QueryServiceHelper.query("bd_admindivision",
                "id,fullname,level,country.number,country.twocountrycode",
                new QFilter[]{new QFilter("id", "in", admindivisionIdSet.toArray())});
        // Indexing rows by id lets each record find its division without another query. A record
        // whose id is missing from the result gets the incomplete-region error.
        Map<Object, DynamicObject> admindivisionDynMap = new HashMap<>();
        for (DynamicObject admindivisionDyn : admindivisionDyns) {
            admindivisionDynMap.put(admindivisionDyn.get("id"), admindivisionDyn);
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject addressDyn = dataEntity.getDataEntity();
            admindivisionIdSet.add(addressDyn.getLong("address"));
            DynamicObject admindivisionDyn = admindivisionDynMap.get(addressDyn.getLong("address"));
            if (admindivisionDyn == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
            } else {
                int level = admindivisionDyn.getInt("level");
                String fullName = admindivisionDyn.getString("fullname");
                // A division counts as foreign only when its country number is not 001 and its
                // two-letter code is not CN. Foreign divisions, and any division at level 3 or
                // deeper, need only level 1. Domestic divisions at levels 1–2 pass only if their
                // full name names a municipality and the level is at least 2. Example: a domestic
                // level-2 division whose full name contains 上海 passes, while a domestic level-2
                // non-municipality fails.
                if (level >= 3 || (!"001".equals(admindivisionDyn.getString("country.number")) && !"CN".equals(admindivisionDyn.getString("country.twocountrycode")))) {
                    if (level < 1) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
                    }
                } else if (this.isMunicipality(fullName)) {  //直辖市
                    if (level < 2) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
                    }
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
                }

                // An empty phone is skipped. A non-empty phone is accepted if it passes either the
                // landline check or the mobile-number check.
                String phone = addressDyn.getString("phone");
                if (StringUtils.isNotEmpty(phone) && !ValidateMatchUtil.isTel(phone) && !StringUtils.isPhoneNumberValid(phone)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("填写的联系方式有误，请重新填写您的手机号码或固定电话。", "PmmAddressSaveValidator_1", "scm-pmm-opplugin", new Object[0]));
                }

                String email = addressDyn.getString("email");
                if (StringUtils.isNotEmpty(email) && !ValidateMatchUtil.isEmail(email)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("邮箱格式不对。", "PmmAddressSaveValidator_2", "scm-pmm-opplugin", new Object[0]));
                }
            }
        }
    }



    /**
     * 判断是否直辖市
     *
     * @param addressName 完整地址
     * @return 结果
     */
    private boolean isMunicipality(String addressName) {
        // A null name is treated as not a municipality, so the caller's incomplete-region branch
        // applies.
        if (addressName == null) {
            return false;
        }
        // The pattern is loaded as a localized resource. Because matches() must cover the whole
        // string, the leading and trailing .* let the city name appear anywhere in the full name.
        String regex = ResManager.loadKDString(".*(重庆|北京|上海|天津).*","PmmAddressSaveValidator_5",
            "scm-pmm-opplugin", new Object[0]);
        return addressName.matches(regex);
    }


}
