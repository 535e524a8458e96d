/*
 * Upgrades product data by copying product-to-material mapping ids onto products. upgrade reads
 * mapping rows through the pur route and writes product rows through the route built from the
 * caller's dbKey, appending progress and errors to a shared StringBuilder.
 * beforeExecuteSqlWithResult turns that boolean outcome and text into an UpgradeResult. The
 * product updates run in a fixed order (category, then goods, then the leftover status reset),
 * each in its own new transaction, and the first failure stops the rest.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * desc: 商品管理数据升级
 */
public class PmmProdMatMappingUpgradeOp implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PmmProdMatMappingUpgradeOp.class);
    /**
     * Of its parameters only dbKey is read. A false return from upgrade gives a result with
     * success false and the message as error info. Any exception is logged and rethrown as
     * KDBizException carrying the accumulated message plus the exception text.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder message = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行商品管理物料关系数据升级。", "PmmProdMatMappingUpgradeOp_0", "scm-pmm-opplugin"));
            boolean dmlRes = upgrade(dbKey, message);
            if(dmlRes){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(message.toString());
            }
            // The final log holds every line that upgrade appended, followed by the completion
            // text, on both the success and the failure return.
            result.setLog(message.append(ResManager.loadKDString("商品管理物料关系数据升级完毕。", "PmmProdMatMappingUpgradeOp_1", "scm-pmm-opplugin")).toString());
            return result;
        }catch (Exception e){
            result.setErrorInfo(message.append(e.getMessage()).toString());
            result.setSuccess(false);
            logger.warn(ResManager.loadKDString("商品管理物料关系数据升级执行异常。", "PmmProdMatMappingUpgradeOp_2", "scm-pmm-opplugin"), e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * Returns true only when all three update steps finish without exception. The two queries sit
     * outside any try here, so their exceptions reach the caller.
     */
    public static boolean upgrade(String dbKey, StringBuilder message){
        //更新商品分类下的物料对应关系
        int updateCategoryNum = 0;
        StringBuilder updateCategoryMatMappingSql = new StringBuilder(
                "select fid,fgoodsid,fcategory,fmaterialid ")
                .append("From t_mal_prodmatmapping ")
                .append("Where fcategory != 0");
        List<Object[]> categoryParams = new ArrayList<>();
        try (DataSet updateCategoryDynSet = DB.queryDataSet("kd.scm.pmm.opplugin.PmmProdMatMappingUpgradeOp", DBRoute.of("pur"), updateCategoryMatMappingSql.toString())) {
            for (Row updateCategoryMatMappingDyn : updateCategoryDynSet) {
                // Each array follows the update's placeholders in order: mapping fid, then the
                // category compared with fclassid. Example: a mapping with fid 10 and fcategory 5
                // gives [10, 5], so every product with fclassid 5 gets mapping id 10, status '1'
                // and type 'category'.
                Object[] categoryParam = new Object[2];
                Object fcategory = updateCategoryMatMappingDyn.getLong("fcategory");
                long prodMatMappingId = updateCategoryMatMappingDyn.getLong("fid");
                categoryParam[0] = prodMatMappingId;
                categoryParam[1] = fcategory;
                categoryParams.add(categoryParam);
                updateCategoryNum++;
            }
        }
        message.append(ResManager.loadKDString("获取商品分类总数量：", "PmmProdMatMappingUpgradeOp_3", "scm-pmm-opplugin"))
                .append(updateCategoryNum)
                .append("\n");
        // 执行商品分类数据的物料关系更新
        DBRoute dbRoute = new DBRoute(dbKey);
        String updateCategoryProdSql = "update t_mal_prod set fprodmatmappingid = ?, fprodmatmappingstatus = '1', fprodmatmappingtype = 'category' where fclassid = ?";
        // With no category mappings the batch and its transaction are skipped, but the goods phase
        // still runs.
        if (categoryParams.size() > 0 ) {
            // On failure the rollback is marked and the handle is closed in finally before false
            // is returned, so the later steps never run.
            TXHandle categoryTX = TX.requiresNew();
            try {
                message.append(ResManager.loadKDString("开始更新商品分类下的物料关系。", "PmmProdMatMappingUpgradeOp_5", "scm-pmm-opplugin"))
                        .append(updateCategoryNum)
                        .append("\n");
                // If several mappings share a category, each row rewrites the same products,
                // leaving the values of whichever row runs last.
                DB.executeBatch(dbRoute, updateCategoryProdSql, categoryParams);
            } catch (Exception e) {
                message.append(ResManager.loadKDString("更新商品分类下的物料关系异常。", "PmmProdMatMappingUpgradeOp_6", "scm-pmm-opplugin"))
                        .append(e.getMessage())
                        .append(updateCategoryNum)
                        .append("\n");
                categoryTX.markRollback();
                return false;
            } finally {
                categoryTX.close();
            }
        }

        //更新商品关系下的物料关系
        int updateGoodNum = 0;
        StringBuilder updateProdMatMappingSql = new StringBuilder(
                "select fid,fgoodsid,fcategory,fmaterialid ")
                .append("From t_mal_prodmatmapping ")
                .append("Where fgoodsid != 0");
        List<Object[]> goodsParams = new ArrayList<>();
        try (DataSet updateProdMatMappingDynSet = DB.queryDataSet("kd.scm.pmm.opplugin.PmmProdMatMappingUpgradeOp", DBRoute.of("pur"), updateProdMatMappingSql.toString())) {
            for (Row updateProdMatMappingDyn : updateProdMatMappingDynSet) {
                Object[] goodsParam = new Object[2];
                // Here the goods id is matched against the product's own fid rather than its
                // class.
                Object fgoodsid = updateProdMatMappingDyn.getLong("fgoodsid");
                long prodMatMappingId = updateProdMatMappingDyn.getLong("fid");
                goodsParam[0] = prodMatMappingId;
                goodsParam[1] = fgoodsid;
                goodsParams.add(goodsParam);
                updateGoodNum++;
            }
        }
        message.append(ResManager.loadKDString("获取商品对应表中商品总数：", "PmmProdMatMappingUpgradeOp_4", "scm-pmm-opplugin"))
                .append(updateGoodNum)
                .append("\n");

        // 执行商品数据的物料关系更新
        String updateGoodProdSql = "update t_mal_prod set fprodmatmappingid = ?, fprodmatmappingstatus = '1', fprodmatmappingtype = 'prod' where fid = ?";
        // This runs after the category batch, so a product that also has its own goods mapping
        // ends with that mapping and type 'prod'.
        if (goodsParams.size() > 0) {
            TXHandle updateGoodTX = TX.requiresNew();
            try {
                message.append(ResManager.loadKDString("开始更新商品下的物料关系。", "PmmProdMatMappingUpgradeOp_7", "scm-pmm-opplugin"))
                        .append(updateGoodNum)
                        .append("\n");
                DB.executeBatch(dbRoute, updateGoodProdSql, goodsParams);
            } catch (Exception e) {
                message.append(ResManager.loadKDString("更新商品下的物料关系异常。", "PmmProdMatMappingUpgradeOp_8", "scm-pmm-opplugin"))
                        .append(e.getMessage())
                        .append(updateGoodNum)
                        .append("\n");
                updateGoodTX.markRollback();
                return false;
            } finally {
                updateGoodTX.close();
            }
        }
        //更新剩余不存在物料关系的商品
        String updateNoMatProdSql = "update t_mal_prod set fprodmatmappingstatus = '0' where fprodmatmappingstatus <> '1'";

        // Every product whose status is not '1' is marked '0', which excludes all rows either
        // batch set. This step runs even when both parameter lists were empty.
        TXHandle noMatTX = TX.requiresNew();
        try {
            message.append(ResManager.loadKDString("开始更新不存在物料关系的商品。", "PmmProdMatMappingUpgradeOp_9", "scm-pmm-opplugin"))
                    .append("\n");
            DB.execute(dbRoute, updateNoMatProdSql);
        } catch (Exception e) {
            message.append(ResManager.loadKDString("更新不存在物料关系的商品异常。", "PmmProdMatMappingUpgradeOp_10", "scm-pmm-opplugin"))
                    .append(e.getMessage())
                    .append("\n");
            noMatTX.markRollback();
            return false;
        }finally {
            noMatTX.close();
        }
        return true;
    }
}
