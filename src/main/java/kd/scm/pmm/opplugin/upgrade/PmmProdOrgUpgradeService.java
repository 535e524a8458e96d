/*
 * Fills in the creating organization of product rows in t_mal_prod_a whose value is still 0,
 * taking the organization from the supplier's confirmed admission record. upgrade collects the
 * pending ids, cuts them into pages of Page_Index_Max and hands each page to batchDeal. batchDeal
 * keeps only products with a supplier and source '1', looks up each supplier's admission org and
 * passes both to updateSql. updateSql builds one id query shared by every supplier, and
 * executeUpdateSql runs it per supplier and writes that supplier's org onto the matching ids.
 * Reads use the "pur" route, while writes use the route built from dbKey.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description 商品管理静态数据升级
 */
public class PmmProdOrgUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PmmProdOrgUpgradeService.class);

    /** 单次批量分页数 **/
    private static int Page_Index_Max = 5000;

    /**
     * 该方法可以做sql脚本预处理，返回值固定写法，不用修改
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行商品管理创建组织升级。",
                    "PmmProdOrgUpgradeService_0", "scm-pmm-opplugin", new Object[] {}));

            // upgrade always returns true, so failures only surface through the catch block, which
            // rethrows them as KDBizException carrying the collected process text.
            boolean upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog(ResManager.loadKDString("执行商品管理创建组织升级结束。",
                    "PmmProdOrgUpgradeService_1", "scm-pmm-opplugin", new Object[] {}));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("执行商品管理创建组织升级异常。",
                    "PmmProdOrgUpgradeService_2", "scm-pmm-opplugin", new Object[] {});
            logger.warn(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }

    }

    /**
     * 商品静态执行创建组织升级
     */
    private boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        DBRoute dbRoute = new DBRoute(dbKey);

        // 查询创建组织为0的商品静态数据
        List<Long> prod_a_list = new ArrayList<>();
        // Sorted by fid, so each page covers a contiguous id range.
        String prod_a_Sql = "select fid from t_mal_prod_a where fcreateorgid = 0 order by fid";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), prod_a_Sql)) {
            for (Row row : dataSet) {
                prod_a_list.add(row.getLong("fid"));
            }
        }

        if (prod_a_list.isEmpty()) {
            // 如果不存在待升级的数据，则直接跳过该任务
            return true;
        }
        // 分页
        int pageCount = prod_a_list.size() / Page_Index_Max;
        if (prod_a_list.size() % Page_Index_Max != 0) {
            pageCount++;
        }
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Long> prod_a_list_sub;
            // Clamps the last page's end to the list size so subList does not run past the end.
            if ((pageIndex + 1) * Page_Index_Max > prod_a_list.size()) {
                prod_a_list_sub = prod_a_list.subList(pageIndex * Page_Index_Max, prod_a_list.size());
            } else {
                prod_a_list_sub = prod_a_list.subList(pageIndex * Page_Index_Max, (pageIndex + 1) * Page_Index_Max);
            }
            if (prod_a_list_sub.isEmpty()) {
                continue;
            }
            batchDeal(prod_a_list_sub, pProcessInfo, dbRoute);
        }
        return true;
    }

    /** 每个批量只考虑一手供货的商品信息 **/
    private void batchDeal(List<Long> prod_a_list_sub, StringBuilder pProcessInfo, DBRoute dbRoute) {
        // 查询商品基本信息
        StringBuilder prod_sql = new StringBuilder("select fid,fsupplierid from t_mal_prod where fid in (");
        for (int i = 0; i < prod_a_list_sub.size(); i++) {
            Long prodId = prod_a_list_sub.get(i);
            prod_sql.append(prodId);
            if (i != prod_a_list_sub.size() - 1) {
                prod_sql.append(",");
            }
        }
        // Only rows with a non-zero supplier and fsource '1' are kept, so ids from the page that
        // fail this filter stay at org 0.
        prod_sql.append(") AND fsupplierid != 0 AND fsource = '1'");

        // Both lists are filled in step, one entry per matching row, so a supplier appears once
        // for every product it has.
        List<Long> supIdList = new ArrayList<>(Page_Index_Max * 2);
        List<Long> prodIdBatchList = new ArrayList<>(Page_Index_Max * 2);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), prod_sql.toString())) {
            for (Row row : dataSet) {
                supIdList.add(row.getLong("fsupplierid"));
                prodIdBatchList.add(row.getLong("fid"));
            }
        }
        if (supIdList.isEmpty()) {
            return;
        }

        // 查询供应商准入
        StringBuilder supEnter_sql = new StringBuilder(
            "select forgid,fsupplierid from t_mal_supenter where fcfmstatus = 'B' AND fsupplierid in (");
        for (int i = 0; i < supIdList.size(); i++) {
            Long supId = supIdList.get(i);
            supEnter_sql.append(supId);
            if (i != supIdList.size() - 1) {
                supEnter_sql.append(",");
            }
        }
        supEnter_sql.append(")");
        // Keyed by supplier: if one supplier has several confirmed ('B') admissions, the org from
        // the last row read wins.
        Map<Long, Long> supAndOrgMap = new HashMap<>(64);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), supEnter_sql.toString())) {
            for (Row row : dataSet) {
                supAndOrgMap.put(row.getLong("fsupplierid"), row.getLong("forgid"));
            }
        }
        // Products whose supplier has no confirmed admission are left unchanged.
        if (supAndOrgMap.isEmpty()) {
            return;
        }
        pProcessInfo.append("update prodId size:").append(prodIdBatchList.size()).append("\n");
        // updateSql
        this.updateSql(supAndOrgMap, dbRoute, pProcessInfo, prodIdBatchList);
    }

    /**
     * Builds the product query once, with the supplier as the only bind parameter and the batch
     * ids inlined. It then runs the query once per supplier, so each supplier's products receive
     * that supplier's org.
     */
    private void updateSql(Map<Long, Long> supAndOrgMap, DBRoute dbRoute, StringBuilder pProcessInfo,
        List<Long> prodIdBatchSubList) {

        StringBuilder prodSql =
            new StringBuilder("select fid from t_mal_prod where fsupplierid = ? AND fid in (");
        for (int i = 0; i < prodIdBatchSubList.size(); i++) {
            Long id = prodIdBatchSubList.get(i);
            prodSql.append(id);
            if (i != prodIdBatchSubList.size() - 1) {
                prodSql.append(",");
            }
        }
        prodSql.append(")");
        for (Map.Entry<Long, Long> entry : supAndOrgMap.entrySet()) {
            Long supplier = entry.getKey();
            Long org = entry.getValue();

            pProcessInfo.append("update supplier:").append(supplier).append("\n");
            pProcessInfo.append("update org:").append(org).append("\n");

            // update t_mal_prod_a
            this.executeUpdateSql(prodSql, supplier, org, dbRoute);
        }

    }

    /**
     * sql执行
     */
    private void executeUpdateSql(StringBuilder prodSql, Long supplier, Long org, DBRoute dbRoute) {
        Object[] prodParams = new Object[] {supplier};
        List<Long> updateIds = new ArrayList<>(Page_Index_Max * 2);
        // Re-selects, among the batch ids, those that belong to this supplier.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), prodSql.toString(), prodParams)) {
            for (Row row : dataSet) {
                updateIds.add(row.getLong("fid"));
            }
        }

        StringBuilder updateSql = new StringBuilder("update t_mal_prod_a set fcreateorgid = ? where fid in (");
        for (int i = 0; i < updateIds.size(); i++) {
            Long id = updateIds.get(i);
            updateSql.append(id);
            if (i != updateIds.size() - 1) {
                updateSql.append(",");
            }
        }
        // The fcreateorgid = 0 guard keeps the update from overwriting an org that is already set,
        // so rerunning the upgrade leaves earlier results alone.
        updateSql.append(") AND fcreateorgid = 0");
        Object[] param = new Object[] {org};
        DB.execute(dbRoute, updateSql.toString(), param);
    }
}
