package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商品池命令服务：维护商品与商品池（pmm_prodpool）之间的关系。
 */
public interface ProdPoolCommandService {

    /**
     * 为尚无“无协议商品池”的商品生成商品池，并通过商品的协议条目（protocolentry，协议为空）关联。
     *
     * @param goodsIds 商品主数据id
     * @return 本次新建的商品池（已保存，未审核）；没有新建时为空列表
     */
    List<DynamicObject> addNoProtocolProdPool(Set<Long> goodsIds);

    /**
     * 将商品池置为生效（已审核、可用）。
     *
     * @param prodPools 商品池
     */
    void auditProdPool(List<DynamicObject> prodPools);

    /**
     * 删除商品协议条目中的脏数据：商品池为空或商品池已不存在的条目行。
     *
     * @param goodsIds 商品主数据id
     */
    void deleteProdPoolRelation(Set<Long> goodsIds);
}
