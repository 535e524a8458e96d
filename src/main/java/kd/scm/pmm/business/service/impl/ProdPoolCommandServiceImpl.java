/*
 * Maintains the link between goods and their protocol-less product pools, which are stored as
 * protocolentry rows on the goods. Pool creation loads the goods with those rows and keeps
 * self-platform goods that have no protocol-less row whose pool still exists. It builds one draft
 * pool for each from a second field query, saves the pools, then appends a row pointing at each
 * new pool and saves the goods. Auditing stamps the given pool objects, and the cleanup removes
 * rows whose pool is empty or no longer exists. New pools stay in draft until the returned list is
 * passed to auditProdPool.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.pmm.business.service.ProdPoolCommandService;

/**
 * 商品池命令服务实现。
 * 商品主数据（pmm_prodmanage）通过协议条目 protocolentry（protocol 协议、prodpool 商品池）关联商品池；
 * 协议为空的条目行即“无协议商品池”。
 */
public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    private static final String PMM_PRODMANAGE = "pmm_prodmanage";
    private static final String PMM_PRODPOOL = "pmm_prodpool";
    private static final String PROTOCOLENTRY = "protocolentry";
    private static final String PRODPOOL = "prodpool";
    private static final String PROTOCOL = "protocol";

    /** 商品池、商品状态：暂存 */
    private static final String STATUS_SAVE = "A";
    /** 商品池、商品状态：已审核 */
    private static final String STATUS_AUDIT = "C";
    /** 可用 */
    private static final String ENABLE = "1";
    /** 中心采购 */
    private static final String CENTRALPURTYPE_CENTER = "1";
    /** 销售状态：可售 / 不可售 */
    private static final String SALESTATUS_YES = "A";
    private static final String SALESTATUS_NO = "D";

    /**
     * Field list for the second goods query. It supplies every value createProdPool copies into a
     * pool, so a field read there must be listed here.
     */
    private static final String GOODS_SELECTORS = "id,number,name,status,source,mallstatus,price,taxprice,"
            + "taxrate,taxrateid,unit,curr,createorg";

    @Override
    public List<DynamicObject> addNoProtocolProdPool(Set<Long> goodsIds) {
        // Callers always get a non-null list: it comes back empty on null or empty input, when no
        // goods qualify, or when the field query finds none of them.
        List<DynamicObject> newProdPools = new ArrayList<>(16);
        if (goodsIds == null || goodsIds.isEmpty()) {
            return newProdPools;
        }
        DynamicObject[] goodsArr = loadGoodsWithProtocolEntry(goodsIds);
        // Keeps only referenced pool ids still present in the pool entity, so a row pointing at a
        // deleted pool does not count as an existing protocol-less pool.
        Set<Long> existPoolIds = getExistProdPoolIds(goodsArr);

        // 只为自建商城的商品生成，且每个商品只有一个无协议商品池
        List<DynamicObject> needGoods = new ArrayList<>(goodsArr.length);
        for (DynamicObject goods : goodsArr) {
            // Example: a goods with a blank source whose only protocol-less row points at a
            // deleted pool qualifies and gets a new pool. A goods from another platform never
            // qualifies.
            if (isSelfMallGoods(goods.getString("source")) && !hasNoProtocolProdPool(goods, existPoolIds)) {
                needGoods.add(goods);
            }
        }
        if (needGoods.isEmpty()) {
            return newProdPools;
        }

        Set<Long> needGoodsIds = new HashSet<>(needGoods.size());
        for (DynamicObject goods : needGoods) {
            needGoodsIds.add(goods.getLong("id"));
        }
        Map<Long, DynamicObject> goodsInfoMap = new HashMap<>(needGoods.size());
        // A separate query is needed because the loaded goods carry only id, source and
        // protocolentry fields.
        DynamicObjectCollection goodsInfos = QueryServiceHelper.query(PMM_PRODMANAGE, GOODS_SELECTORS,
                new QFilter[]{new QFilter("id", "in", needGoodsIds)});
        for (DynamicObject info : goodsInfos) {
            goodsInfoMap.put(info.getLong("id"), info);
        }

        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> linkGoods = new ArrayList<>(needGoods.size());
        for (DynamicObject goods : needGoods) {
            DynamicObject goodsInfo = goodsInfoMap.get(goods.getLong("id"));
            // A goods missing from the query result is skipped for both pool creation and linking,
            // which keeps newProdPools and linkGoods aligned index by index.
            if (goodsInfo == null) {
                continue;
            }
            newProdPools.add(createProdPool(goodsInfo, userId, now));
            linkGoods.add(goods);
        }
        if (newProdPools.isEmpty()) {
            return newProdPools;
        }
        // Pools are saved before the goods, whose new rows below reference them by primary key.
        SaveServiceHelper.save(newProdPools.toArray(new DynamicObject[0]));

        // 商品协议条目：协议为空，商品池为新建的商品池
        for (int i = 0; i < linkGoods.size(); i++) {
            DynamicObjectCollection protocolEntry = linkGoods.get(i).getDynamicObjectCollection(PROTOCOLENTRY);
            // Index i of linkGoods and index i of newProdPools belong to the same goods. The new
            // row sets only prodpool and leaves protocol empty, which is what marks it
            // protocol-less.
            DynamicObject row = protocolEntry.addNew();
            row.set(PRODPOOL, newProdPools.get(i).getPkValue());
        }
        SaveServiceHelper.save(linkGoods.toArray(new DynamicObject[0]));
        return newProdPools;
    }

    @Override
    public void auditProdPool(List<DynamicObject> prodPools) {
        // Null or empty input does nothing, so the result of addNoProtocolProdPool can be passed
        // straight in even when no pool was created.
        if (prodPools == null || prodPools.isEmpty()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("status", STATUS_AUDIT);
            prodPool.set("enable", ENABLE);
            prodPool.set("auditor", userId);
            prodPool.set("auditdate", now);
            prodPool.set("modifier", userId);
            prodPool.set("modifytime", now);
        }
        SaveServiceHelper.save(prodPools.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteProdPoolRelation(Set<Long> goodsIds) {
        if (goodsIds == null || goodsIds.isEmpty()) {
            return;
        }
        DynamicObject[] goodsArr = loadGoodsWithProtocolEntry(goodsIds);
        Set<Long> existPoolIds = getExistProdPoolIds(goodsArr);
        List<DynamicObject> changedGoods = new ArrayList<>(goodsArr.length);
        for (DynamicObject goods : goodsArr) {
            boolean changed = false;
            // Rows are dropped with iterator.remove() so the collection can be changed while it is
            // walked.
            Iterator<DynamicObject> iterator = goods.getDynamicObjectCollection(PROTOCOLENTRY).iterator();
            while (iterator.hasNext()) {
                long prodPoolId = iterator.next().getLong(PRODPOOL + "_id");
                // 商品池为空或已被删除的条目行为脏数据
                if (prodPoolId == 0L || !existPoolIds.contains(prodPoolId)) {
                    // Example: rows pointing at pools 0, 5 and 7, where only 5 still exists, leave
                    // just the row for 5.
                    iterator.remove();
                    changed = true;
                }
            }
            // Only goods that lost at least one row are saved, so untouched goods are not
            // rewritten.
            if (changed) {
                changedGoods.add(goods);
            }
        }
        if (!changedGoods.isEmpty()) {
            SaveServiceHelper.save(changedGoods.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObject[] loadGoodsWithProtocolEntry(Set<Long> goodsIds) {
        // Full objects are loaded rather than queried because callers change and save the
        // protocolentry collection.
        return BusinessDataServiceHelper.load(PMM_PRODMANAGE,
                "id,source,protocolentry.prodpool,protocolentry.protocol",
                new QFilter[]{new QFilter("id", "in", goodsIds)});
    }

    /**
     * 商品协议条目中引用的、仍存在的商品池id。
     */
    private Set<Long> getExistProdPoolIds(DynamicObject[] goodsArr) {
        Set<Long> poolIds = new HashSet<>(16);
        for (DynamicObject goods : goodsArr) {
            for (DynamicObject row : goods.getDynamicObjectCollection(PROTOCOLENTRY)) {
                long prodPoolId = row.getLong(PRODPOOL + "_id");
                // Rows without a pool are left out, so they never reach the existence query, and
                // an empty set skips that query entirely.
                if (prodPoolId != 0L) {
                    poolIds.add(prodPoolId);
                }
            }
        }
        Set<Long> existPoolIds = new HashSet<>(poolIds.size());
        if (poolIds.isEmpty()) {
            return existPoolIds;
        }
        DynamicObjectCollection pools = QueryServiceHelper.query(PMM_PRODPOOL, "id",
                new QFilter[]{new QFilter("id", "in", poolIds)});
        for (DynamicObject pool : pools) {
            existPoolIds.add(pool.getLong("id"));
        }
        return existPoolIds;
    }

    /**
     * 商品已有协议为空、商品池仍存在的条目行。
     */
    private boolean hasNoProtocolProdPool(DynamicObject goods, Set<Long> existPoolIds) {
        for (DynamicObject row : goods.getDynamicObjectCollection(PROTOCOLENTRY)) {
            if (row.getLong(PROTOCOL + "_id") == 0L && existPoolIds.contains(row.getLong(PRODPOOL + "_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 来源为空视同自建商城商品。
     */
    private boolean isSelfMallGoods(String source) {
        return StringUtils.isBlank(source) || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source);
    }

    /**
     * 由商品主数据生成无协议商品池（暂存状态，协议为空）。
     * 商品池只有在商品已审核时才带出商品，未审核商品在审核时关联（见商品审核）。
     */
    private DynamicObject createProdPool(DynamicObject goodsInfo, long userId, Date now) {
        DynamicObject prodPool = BusinessDataServiceHelper.newDynamicObject(PMM_PRODPOOL);
        prodPool.set("number", goodsInfo.getString("number"));
        prodPool.set("name", goodsInfo.get("name"));
        if (STATUS_AUDIT.equals(goodsInfo.getString("status"))) {
            prodPool.set("goods", goodsInfo.getLong("id"));
        }
        prodPool.set("price", goodsInfo.get("price"));
        prodPool.set("taxprice", goodsInfo.get("taxprice"));
        prodPool.set("taxrate", goodsInfo.get("taxrate"));
        // setRefId skips zero ids. A goods without a tax rate, unit, currency or org therefore
        // leaves those pool fields unset.
        setRefId(prodPool, "taxrateid", goodsInfo.getLong("taxrateid"));
        setRefId(prodPool, "unit", goodsInfo.getLong("unit"));
        setRefId(prodPool, "curr", goodsInfo.getLong("curr"));
        setRefId(prodPool, "createorg", goodsInfo.getLong("createorg"));
        // The goods' creating org fills both the pool's create org and its audit org.
        setRefId(prodPool, "auditorg", goodsInfo.getLong("createorg"));
        String mallStatus = goodsInfo.getString("mallstatus");
        prodPool.set("mallstatus", mallStatus);
        // 商品待上架/已上架时可售，否则不可售
        boolean saleable = "A".equals(mallStatus) || "B".equals(mallStatus);
        // Example: mall status "A" or "B" gives sale status "A". Any other value, null included,
        // gives "D".
        prodPool.set("salestatus", saleable ? SALESTATUS_YES : SALESTATUS_NO);
        prodPool.set("centralpurtype", CENTRALPURTYPE_CENTER);
        prodPool.set("platform", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        prodPool.set("isgoodvisible", "1");
        prodPool.set("enable", ENABLE);
        // New pools start in draft even though enable is already set; auditProdPool later moves
        // them to audited.
        prodPool.set("status", STATUS_SAVE);
        prodPool.set("creator", userId);
        prodPool.set("createtime", now);
        prodPool.set("modifier", userId);
        prodPool.set("modifytime", now);
        return prodPool;
    }

    private void setRefId(DynamicObject obj, String field, long id) {
        if (id != 0L) {
            obj.set(field, id);
        }
    }
}
