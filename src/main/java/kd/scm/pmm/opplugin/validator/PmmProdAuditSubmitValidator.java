/*
 * Checks product listing bills before submission and attaches each error to the offending bill
 * instead of stopping. It first collects the goods of bills whose billstatus is A, keyed by number
 * and by id. It then runs two batch queries: one for duplicate numbers in pmm_prodmanage and one
 * for still-open change bills in pmm_prodchange_manage. A second pass over every bill checks the
 * protocol status, that at least one row has goods, and each row's ladder prices, required fields,
 * settlement price, price dates and main image. The two maps are shared only between the first
 * loop and the two queries.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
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

public class PmmProdAuditSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 查询是否有重复商品编码
        Map<String, ExtendedDataEntity> prodNumbers = new HashMap<>();
        // Both maps lead from a goods key to the bill that holds it; when the same goods appear on
        // several bills, put overwrites, so the last bill in the batch receives the query errors
        // for those goods.
        Map<Long, ExtendedDataEntity> prodIdAndDynMap = new HashMap<>();

        // 循环所有数据实体
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // Only bills with billstatus A feed the two queries, so goods on bills in other
                // states skip the duplicate-number and open-change checks, while the second pass
                // below still checks them.
                if (goods != null && dataEntity.getString("billstatus").equals("A")) {
                    prodNumbers.put(goods.getString("number"), extendedDataEntity);
                    prodIdAndDynMap.put(goods.getLong("id"), extendedDataEntity);
                }
            }
        }
        // 按商品编码查询自建商品池
        QFilter prodQFilter = new QFilter("number", "in", prodNumbers.keySet());
        // 查询这些商品
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "number",
                prodQFilter.toArray());
        // numberCheck holds numbers already seen in the results, and each further hit of a number
        // is a duplicate; for example three pmm_prodmanage rows with number X give two errors,
        // both on the bill that prodNumbers maps X to.
        Set<String> numberCheck = new HashSet<>(prods.size());
        for (DynamicObject prod : prods) {
            String number = prod.getString("number");
            if (numberCheck.contains(number)) {
                String message = ResManager.loadKDString(
                        "商品编码“%s”在自建商品池存在重复，请联系管理员处理。", "PmmProdAuditSubmitValidator_12",
                        "scm-pmm-opplugin", new Object[] {});
                addErrorMessage(prodNumbers.get(number), String.format(message, number));
            } else {
                numberCheck.add(number);
            }
        }

        // 校验是否存在进行中的变更单
        QFilter qFilterProdChg = new QFilter("prod", "in", prodIdAndDynMap.keySet());
        // The or is built inside its own QFilter before and is applied, so the filter reads prod
        // in ids AND (billstatus B OR cfmstatus A).
        qFilterProdChg.and(new QFilter("billstatus", "=", "B").or("cfmstatus", "=", "A"));
        DynamicObjectCollection prodChgs = QueryServiceHelper.query("pmm_prodchange_manage",
                "prod.id prod,prod.number prodnumber", qFilterProdChg.toArray());
        // Every matching change bill adds one error and nothing is removed from prodIdAndDynMap,
        // so a product with two open change bills gets two errors on the same bill.
        for (DynamicObject prodChg : prodChgs) {
            String message = ResManager.loadKDString("商品%s存在进行中的变更单，不允许提交。", "PmmProdAuditSubmitValidator_11",
                    "scm-pmm-opplugin", new Object[] {});
            addErrorMessage(prodIdAndDynMap.get(prodChg.getLong("prod")),
                    String.format(message, prodChg.getString("prodnumber")));
        }

        /*
         * 校验是否符合规范：1、商品分类必录；2、商品编码必录；3、结算价不允许为0；4、价格生效/失效日期不能为空；
         */
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObject protocol = dynamicObject.getDynamicObject("protocolid");
            if (null != protocol) {
                String protocolStatus = protocol.getString("protocolstatus");
                // A protocol with status C or D ends all checks for this bill through continue, so
                // its rows are not examined and only this one error is reported.
                if ("C".equals(protocolStatus) || "D".equals(protocolStatus)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("协议已失效/终止，上架申请单不能提交。",
                            "PmmProdAuditSubmitValidator_8", "scm-pmm-opplugin", new Object[] {}));
                    continue;
                }
            }

            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            // isEmptyGoods stays true only if no row has goods; one filled row is enough to pass,
            // and any empty rows are then still checked below.
            boolean isEmptyGoods = true;
            for (DynamicObject row : entryCol) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (null != goods) {
                    isEmptyGoods = false;
                }
            }
            if (isEmptyGoods) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("至少录入一条商品信息。",
                        "PmmProdAuditSubmitValidator_4", "scm-pmm-opplugin", new Object[] {}));
            } else {
                for (DynamicObject row : entryCol) {
                    DynamicObject goods = row.getDynamicObject("goods");
                    int seq = row.getInt("seq");
                    String pricetype = row.getString("pricetype");
                    // For price type B every ladder row must have a nonzero ladprice; an empty
                    // sub-entry or any zero price reports the row seq, and continue skips the
                    // remaining checks for this row only, not for the bill.
                    if ("B".equals(pricetype)) {
                        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentryentity");
                        boolean isExistLad = true;
                        for (DynamicObject subrow : subEntry) {
                            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) == 0) {
                                isExistLad = false;
                                break;
                            }
                        }
                        if (subEntry.size() == 0 || !isExistLad) {
                            addErrorMessage(extendedDataEntity,
                                    MessageFormat.format(ResManager.loadKDString("第{0}行没有设置阶梯价。",
                                            "PmmProdAuditSubmitValidator_9", "scm-pmm-opplugin", new Object[] {}), seq));
                            continue;
                        }
                    }

                    // 如果不是通过协议带入的数据，需要校验【商品分类】和【商品编码】
                    DynamicObject goodClass = row.getDynamicObject("class");
                    DynamicObject protocolentry = row.getDynamicObject("protocolentry");

                    Date priceEffectDate = row.getDate("priceeffectdate");
                    Date priceInvalidDate = row.getDate("priceinvaliddate");
                    // Rows without protocolentry need goods and class filled in; rows linked to a
                    // protocol entry skip these two checks.
                    if (null == protocolentry) {
                        if (null == goods) {
                            addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("请填写“商品明细”第{0}行“商品编码”。",
                                            "PmmProdAuditSubmitValidator_1", "scm-pmm-opplugin",
                                            new Object[] {row.getInt("seq")}));
                        }
                        if (null == goodClass) {
                            addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("请填写“商品明细”第{0}行“商品分类”。",
                                            "PmmProdAuditSubmitValidator_2", "scm-pmm-opplugin",
                                            new Object[] {row.getInt("seq")}));
                        }
                    }

                    // compareTo is used instead of equals so that a scaled zero such as 0.00 also
                    // counts as a missing settlement price; rows without goods are not checked.
                    if (goods != null && row.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) == 0) {
                        String message =
                                ResManager.loadKDString("请填写“商品明细”第{0}行“结算价”。", "PmmProdAuditSubmitValidator_3",
                                        "scm-pmm-opplugin", new Object[] {row.getInt("seq")});
                        addErrorMessage(extendedDataEntity, message);
                    }

                    // The price effective and invalid dates are required only when the bill has a
                    // protocol and the row has goods.
                    if (null != goods && null == priceEffectDate && protocol != null) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("请填写“商品明细”第{0}行“价格生效日期”。",
                                        "PmmProdAuditSubmitValidator_6", "scm-pmm-opplugin",
                                        new Object[] {row.getInt("seq")}));
                    }

                    if (null != goods && null == priceInvalidDate && protocol != null) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("请填写“商品明细”第{0}行“价格失效日期”。",
                                        "PmmProdAuditSubmitValidator_7", "scm-pmm-opplugin",
                                        new Object[] {row.getInt("seq")}));
                    }

                    // 验证商品是否填写主图
                    if (null != goods && (null == goods.get("thumbnail")
                            || StringUtils.isEmpty(goods.getString("thumbnail")))) {
                        // A thumbnail that is null or an empty string counts as missing; the
                        // message names the goods as name(number), for example Pen(P001).
                        String name = goods.getString("name");
                        String number = goods.getString("number");
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(name).append('(').append(number).append(')');
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("商品：{0}需完善商品主图信息，请检查。",
                                        "PmmProdAuditSubmitValidator_5", "scm-pmm-opplugin",
                                        new Object[] {stringBuilder.toString()}));
                    }

                }
            }
        }
    }
}
