/*
 * Saves e-commerce authorization records. In the transaction each record gets status "C" and the
 * current tenant id. Records with platform "2" or "7" and openstatus "2" also fetch a refresh
 * token and its expiry for every entry account. After the transaction, when MalOrderUtil reports
 * the default mall version, the record's client credentials and its first entry account are copied
 * into the linked isc_database_link connector and saved. onPreparePropertys must list every field
 * these steps read, and PmmEcadmitSaveValidator is registered to validate the records.
 */
package kd.scm.pmm.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.opplugin.validator.PmmEcadmitSaveValidator;

import net.sf.json.JSONObject;

/**
*<p>Title:PmmEcadmitSaveOp<／p>
 * <p>Description:电商授权保存 <／p>
*/
public class PmmEcadmitSaveOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PmmEcadmitSaveOp.class);

    /**
     * These field keys are shared by onPreparePropertys and the transaction hooks, so a renamed
     * field must change in only one place.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String TENANTID = "tenantid";
    private static final String PLATFORM = "platform";
    private static final String ENTRY_MALLACCOUNT = "mallaccount";
    private static final String ENTRY_MALL_MA = "mallpwd";
    private static final String ENTRY_DATE = "uneffectualdate";
    private static final String ENTRY_TOKEN = "token";
    private static final String ENTRY_COMPANYORG = "companyorg";
    private static final String STATUS = "status";
    //集成云连接器标识
    private static final String ISC_DATABASE_LINK = "isc_database_link";

    /**
     * Header and entry fields, including the client credentials and the encrypted mall password,
     * must be listed here to be available in the transaction hooks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(PLATFORM);
        fieldKeys.add(TENANTID);
        fieldKeys.add(STATUS);
        fieldKeys.add("invoiceorgcode");
        fieldKeys.add("emalemail");
        fieldKeys.add("initconfig");

        fieldKeys.add(ENTRY_ENTITY);
        fieldKeys.add(ENTRY_ENTITY + "." + ENTRY_MALLACCOUNT);
        fieldKeys.add(ENTRY_ENTITY + "." + ENTRY_MALL_MA);
        fieldKeys.add(ENTRY_ENTITY + "." + ENTRY_COMPANYORG);
        fieldKeys.add(ENTRY_ENTITY + ".seq");
        fieldKeys.add(ENTRY_ENTITY + "." + ENTRY_DATE);
        fieldKeys.add(ENTRY_ENTITY + "." + ENTRY_TOKEN);
        fieldKeys.add(CLIENT_ID);
        fieldKeys.add(CLIENT_SECRET);
        fieldKeys.add("openstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the save validator for this operation.
        e.addValidator(new PmmEcadmitSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // 将当前单据状态改为C
            dynamicObject.set(STATUS, "C");
            // The tenant id is set on every record, not only on those that fetch a token.
            dynamicObject.set(TENANTID, RequestContext.getOrCreate().getTenantId());
            String platform = dynamicObject.getString(PLATFORM);


            // Only platform "2" or "7" records with openstatus "2" fetch a token.
            // JDAccessTokenUtil's cache is cleared first, before getJDToken requests new tokens.
            if (("2".equals(platform)||"7".equals(platform))&&"2".equals(dynamicObject.getString("openstatus"))) {
                JDAccessTokenUtil.clearCache();
                getJDToken(dynamicObject, beginOperationTransactionArgs);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            String platform = dynamicObject.getString(PLATFORM);
            // Outside the default mall version no connector is touched.
            if (MalOrderUtil.getDefaultMalVersion()) {
                updateIscDatabaseLink(platform,dynamicObject);
            }
        }
    }

    /**
     * 获取京东授权令牌
     *
     * @param beginOperationTransactionArgs
     */
    private void getJDToken(DynamicObject dynamicObject, BeginOperationTransactionArgs beginOperationTransactionArgs) {
        String tenantId = RequestContext.getOrCreate().getTenantId(); //查询租户id
        String clientId = dynamicObject.getString(CLIENT_ID);
        String secret = dynamicObject.getString(CLIENT_SECRET);
        dynamicObject.set(TENANTID, tenantId);
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        String userName;
        String pwStr ;
        String tokenJson;
        StringBuilder logString= new StringBuilder();
        // Each entry is handled on its own: its stored password is decrypted, a token JSON is
        // requested with the header's client id and secret, and the refresh token and its expiry
        // are written back to that entry.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            userName = entry.getString(ENTRY_MALLACCOUNT);
            pwStr = entry.getString(ENTRY_MALL_MA);
            try {
                pwStr = AESUtil.decryptToStringNew(pwStr);
                tokenJson = JDAccessTokenUtil.getJDTokenJSON(userName, pwStr, tenantId, clientId, secret);
                logString.append("tokenJson:")
                        .append("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken:getAuthorizationInfoJson：").append("\n");
                JSONObject node = JSONObject.fromObject(tokenJson);
                // success is compared as the string "true", so any other value takes the failure
                // branch.
                boolean isSuccess = node.getString("success").equals("true") ? true : false;
                if (!isSuccess) {
                    String msg = node.getString("resultMessage");
                    log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken获取授权信息失败,失败原因:"+msg);
                    // The catch below catches this exception, so a failed entry is only logged,
                    // the loop moves on, and the save is not stopped.
                    throw new KDBizException(msg);
                }
                JSONObject rs = node.getJSONObject("result");
                String refreshToken = rs.optString("refresh_token");
                // The value goes to new Date as epoch milliseconds. A missing or non-numeric value
                // makes Long.parseLong throw, and the catch logs it, leaving that entry's date and
                // token unchanged.
                long expireDate = Long.parseLong(rs.optString("refresh_token_expires"));
                entry.set(ENTRY_DATE, new Date(expireDate));
                entry.set(ENTRY_TOKEN, refreshToken);
                // Outside the default mall version, the header's openstatus is set to "2" after
                // each entry that succeeds.
                if(!defaultMalVersion){dynamicObject.set("openstatus", "2"); }

            } catch (Exception e) {
                log.warn("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.getJDToken获取授权信息失败,失败原因;"+ExceptionUtil.getStackTrace(e));
            }
        }
        // logString holds one fixed line for each entry whose token request returned. The token
        // JSON itself is never appended.
        log.info(logString.toString());
    }

    /**
     * 更新集成云连接器
     * @param platform
     * @param dynamicObject
     */
    private void updateIscDatabaseLink(String platform,DynamicObject dynamicObject){
        DynamicObject config=dynamicObject.getDynamicObject("initconfig");
        // Each missing link ends the update with only a log line, never an error: no initconfig, a
        // datasource id of 0, or no connector record for that id.
        if(config==null){
            log.info("@@@initconfig为空");
            return;
        }
        long dataSourceId=config.getLong("datasource.id");
        if(dataSourceId==0L){
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.updateIscDatabaseLink对应连接器配置未找到:dataSourceId为"+dataSourceId);
            return;
        }
        DynamicObject linkDyo=BusinessDataServiceHelper.loadSingle(dataSourceId,ISC_DATABASE_LINK);
        if (linkDyo==null){
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.updateIscDatabaseLink对应连接器配置未找到:dataSourceId为"+dataSourceId);
            return;
        }
        // appsecret and appsecret_new both receive the header's client secret.
        linkDyo.set("appid",dynamicObject.get("client_id"));
        linkDyo.set("appsecret",dynamicObject.get("client_secret"));
        linkDyo.set("appsecret_new",dynamicObject.get("client_secret"));
        //获取第一个子实体账号信息
        DynamicObject entry=dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY).get(0);
        if(entry!=null){
            linkDyo.set("user",entry.getString("mallaccount"));
            String pwStr="";
            try {
                pwStr=AESUtil.decryptToStringNew(entry.getString("mallpwd"));
            } catch (Exception exception) {
                // If decryption throws, the stored value is used as it is, so the connector still
                // gets a password.
                pwStr=entry.getString("mallpwd");
                log.warn(exception.getMessage(),exception);
            }
            linkDyo.set("password",pwStr);
            linkDyo.set("newpwd",pwStr);
        }
        // The connector save skips the rights check and strict mode. A failed save is logged with
        // all error details but not raised, so the authorization save still completes.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));// 不检查权限
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult saveResult= OperationServiceHelper.executeOperate("save",ISC_DATABASE_LINK,new DynamicObject[]{linkDyo},option);
        if(!saveResult.isSuccess()){
            log.info("@@@kd.scm.pmm.opplugin.PmmEcadmitSaveOp.handleAuth保存集成云连接失败，原因："
                    + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            return;
        }
    }

}
