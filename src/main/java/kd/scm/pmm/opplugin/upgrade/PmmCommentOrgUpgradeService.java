/*
 * Sets the creating organization of one comment strategy record and one invitation template record
 * to the tenant's root organization during an upgrade. beforeExecuteSqlWithResult wraps upgrade.
 * upgrade gets the root org id from the org service, falls back to a direct query of the org
 * structure table on the sys route, and uses 100000 when nothing usable is found. It then runs two
 * parameterized updates on the route named by dbKey.
 */
package kd.scm.pmm.opplugin.upgrade;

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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 商品评价静态数据组织升级服务类
 *
 */
public class PmmCommentOrgUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PmmCommentOrgUpgradeService.class);

    /**
     * 该方法可以做sql脚本预处理，返回值固定写法，不用修改
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行商品评价创建组织升级。",
                    "PmmCommentOrgUpgradeService_0", "scm-pmm-opplugin", new Object[] {}));

            // upgrade returns true on every path that reaches its end, so the else branch is not
            // reached and failures arrive as exceptions instead.
            boolean upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog(ResManager.loadKDString("执行商品评价创建组织升级结束。",
                    "PmmCommentOrgUpgradeService_1", "scm-pmm-opplugin", new Object[] {}));
            return result;
        } catch (Exception e) {
            // The process text, which holds the resolved root org id if execution got that far, is
            // joined with the exception message and rethrown as KDBizException, so the upgrade
            // framework sees the failure rather than a returned result.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("执行商品评价创建组织升级异常。",
                    "PmmCommentOrgUpgradeService_2", "scm-pmm-opplugin", new Object[] {});
            logger.warn(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }

    }

    /**
     * 商品评价模板、策略（标识、顶层组织id）
     */
    private boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        DBRoute dbRoute = new DBRoute(dbKey);
        
    	Long rootOrgId = null;
		try {
			rootOrgId= OrgUnitServiceHelper.getRootOrgId();
		} catch (Exception e) {
			// 取不到根组织时直接查询组织结构表
			DBRoute sysDbRoute = new DBRoute("sys");
	    	// Root rows have no parent; if several rows match, the loop keeps the last one read.
	    	String sqlStr = "select forgid from t_org_structure where fparentid = 0 and fviewid = 15";
	    	try(DataSet ds = DB.queryDataSet("PmmCommentOrgUpgradeService.upgrade", sysDbRoute, sqlStr, null);) {
	    		for (Row row : ds) {
	    			rootOrgId = row.getLong("forgid");
				}
			}
		}
    	// Covers an empty result from the fallback query as well as a zero id.
    	if (rootOrgId == null || rootOrgId == 0L) {
			rootOrgId = 100000L;
		}
        pProcessInfo.append("PmmCommentOrgUpgradeService rootOrgId:").append(rootOrgId);
        
        Object[] param = new Object[] {rootOrgId};
        // 商品评价策略
        DB.execute(dbRoute, "update t_mal_commentstrategy set fcreateorgid = ? where fid = 1692788541291215872",
                param);
        // 邀评模板
        DB.execute(dbRoute, "update t_mal_commenttemplate set fcreateorgid = ? where fid = 100", param);
        return true;
    }

}
