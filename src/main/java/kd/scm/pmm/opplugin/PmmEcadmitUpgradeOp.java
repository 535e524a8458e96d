/*
 * Upgrade hook for e-commerce authorization data that changes no data. beforeExecuteSqlWithResult
 * returns a successful result at level "warning" with the localized start and finish messages, and
 * the static upgrade method just returns true.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
*<p>Title:PmmEcadmitUpgradeOp<／p>
 * <p>Description:电商授权数据升级<／p>
*/
public class PmmEcadmitUpgradeOp implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PmmEcadmitUpgradeOp.class);
    
    //SQL执行前输出升级结果。
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        //默认为警告
        result.setEl("warning");
        StringBuilder processInfo=new StringBuilder();
        try{
            result.setLog(ResManager.loadKDString("开始执行电商授权数据升级。", "PmmEcadmitUpgradeOp_0", "scm-pmm-opplugin", new Object[0]));
            result.setSuccess(true);
            result.setLog(processInfo.append(ResManager.loadKDString("电商授权数据升级完毕。", "PmmEcadmitUpgradeOp_1", "scm-pmm-opplugin", new Object[0])).toString());
        }catch(Exception e){
            // On an exception, its message is appended to processInfo as the error info and the
            // localized failure text is logged with the cause. A KDBizException carrying the error
            // info is then thrown instead of returning the result.
            result.setErrorInfo(processInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("电商授权数据升级执行异常。", "PmmEcadmitUpgradeOp_2", "scm-pmm-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());            
        }
        return result;
    }

    @Deprecated
    public static boolean upgrade(String dbKey,StringBuilder processInfo){
        return true;
    }

}
