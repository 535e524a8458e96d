/*
 * Validates saved records that bind mall platform accounts to authorized company orgs, and
 * encrypts plain-text passwords in place. Each entity goes through these steps in order: the
 * ECPLATFORM_JD header fields, but only under the default mall version; a non-empty entry
 * collection; then, except for ECPLATFORM_SUNING and ECPLATFORM_XFS, per-row org and
 * account-uniqueness checks; and finally a password and account check that also encrypts the
 * password. The first failed check adds one error and moves on to the next entity. A failure to
 * encrypt throws instead and stops the whole validation.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.MalOrderUtil;

public class PmmEcadmitSaveValidator extends AbstractValidator{
 
	private static Log log = LogFactory.getLog(PmmEcadmitSaveValidator.class);
	private static final String ENTRY_ENTITY = "entryentity";

    private static final String PLATFORM = "platform";

    /**
     * Entry-row field keys: platform account, password and authorized company org.
     */
    private static final String ENTRY_MALLACCOUNT = "mallaccount";
    
    private static final String ENTRY_MALL_MA = "mallpwd";
    
    private static final String ENTRY_COMPANYORG = "companyorg";
    
	@Override
	public void validate() {
		
		// A failed check ends the checks of its entity only; the later entities are still checked.
		entities:
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			String platform = dynamicObject.getString(PLATFORM);
			//京东平台需填写开票机构码和电商邮箱
			 if (MalOrderUtil.getDefaultMalVersion()
					 && platform.equals(EcPlatformEnum.ECPLATFORM_JD.getVal())){
					// Both fields are checked only under the default mall version. Only the first
					// missing field is reported, because each error skips to the next entity.
					String invoiceOrgCode = dynamicObject.getString("invoiceorgcode");
					String email = dynamicObject.getString("emalemail");
					if(StringUtils.isEmpty(invoiceOrgCode)) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("\uff08\u4eac\u4e1c\uff09\u5f00\u7968\u673a\u6784\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"PmmEcadmitSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
						continue entities;
					}
					if(StringUtils.isEmpty(email)) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("\uff08\u4eac\u4e1c\uff09\u6307\u5b9a\u7535\u5546\u90ae\u7bb1\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"PmmEcadmitSaveValidator_1", "scm-pmm-opplugin", new Object[0]));
						continue entities;
					}
			 }
            // An empty entry collection is reported for every platform, because this check runs
            // before the per-platform skip below.
            if (CollectionUtils.isEmpty(dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY))) {
            	addErrorMessage(extendedDataEntity, ResManager.loadKDString("\u5206\u5f55\u884c\u6388\u6743\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
						"PmmEcadmitSaveValidator_2", "scm-pmm-opplugin", new Object[0]));
				continue;
            }
            // For ECPLATFORM_SUNING and ECPLATFORM_XFS, all row checks, including password
            // encryption, are skipped, so their passwords are saved as entered.
            if(Stream.of(EcPlatformEnum.ECPLATFORM_SUNING.getVal(),EcPlatformEnum.ECPLATFORM_XFS.getVal())
            		.anyMatch(source -> StringUtils.equals(source, platform))
            		 ) continue;
            //判断一个供应商下的数据中，同一平台账号配置不要重复
            Map<String, Integer> entryMap = new HashMap<>(1024);
            // entryMap maps each account to the seq of the first row that uses it. Only the first
            // problem row of an entity is reported.
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				// A missing or zero company org id fails the entity. The message shows the 1-based
				// row position i + 1.
				Long org = (Long) entry.get(ENTRY_COMPANYORG+"_id");
				if(null==org||org==0) {
					   addErrorMessage(extendedDataEntity,
 					              String.format(ResManager.loadKDString("\u5206\u5f55%1$s\u884c\u6388\u6743\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
 					            		 "PmmEcadmitSaveValidator_3", "scm-pmm-opplugin", new Object[0]), i + 1));
 					      continue entities;
				}
				 // Example: accounts a, b, a at seq 1, 2, 3 report rows 1 and 3 at i = 2. The
				 // earlier row is shown by its seq and the current row by i + 1. Rows with the
				 // same empty account also count as duplicates here, because this runs before the
				 // blank-account check in the second loop.
				 if(null != entryMap.get(entry.getString(ENTRY_MALLACCOUNT))){
				       addErrorMessage(extendedDataEntity,
				              String.format(ResManager.loadKDString("\u5206\u5f55%1$s\u884c\u7684\u8d26\u53f7\u548c\u5206\u5f55%2$s\u884c\u7684\u8d26\u53f7\u662f\u76f8\u540c\u7684\u3002",
				            		  "PmmEcadmitSaveValidator_4", "scm-pmm-opplugin", new Object[0]), entryMap.get(entry.getString(ENTRY_MALLACCOUNT)), i + 1));
					      continue entities;
				 }
                 entryMap.put(entry.getString(ENTRY_MALLACCOUNT), entry.getInt("seq"));
            }
            
            //校验密码和账号，并将未加密的密码加密后回写
            for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				// This second loop runs only when every row has passed the org and duplicate
				// checks. Rows are changed as the loop goes, so an error on a later row leaves the
				// earlier rows already encrypted in the entity.
				String pw = entry.getString(ENTRY_MALL_MA);
				String mallaccount = entry.getString(ENTRY_MALLACCOUNT);
				// ZKH平台密码可以为空
				if (!EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform) && StringUtils.isBlank(pw)) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", 
							"PmmEcadmitSaveValidator_5", "scm-pmm-opplugin", new Object[0]));
					continue entities;
				}
                //账号不能为空
				if (StringUtils.isBlank(mallaccount)) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("\u5e73\u53f0\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "PmmEcadmitSaveValidator_6",
							"scm-pmm-opplugin", new Object[0]));
					continue entities;
				}

                String encryption = "";
                try {
                    // A password that decrypts is taken as already encrypted and left alone. One
                    // that fails to decrypt is treated as plain text, encrypted and written back
                    // to the row. The saved value is therefore cipher text, and saving again does
                    // not encrypt it twice.
                    AESUtil.decryptToStringNew(pw);
                } catch (Exception e) {
                    try {
                        encryption = AESUtil.encryptToStringNew(pw);
                        entry.set(ENTRY_MALL_MA, encryption);
                    } catch (Exception e1) {
                        // If encryption also fails, the decryption error's message is logged. A
                        // KDException then stops the whole validation, not only this entity, with
                        // the encryption error's message as its argument.
                        log.info("$$$$$$" + e.getMessage());
                        throw new KDException(new ErrorCode("errorargs", ResManager.loadKDString("\u5bc6\u7801\u52a0\u5bc6\u5f02\u5e38",
								"PmmEcadmitSaveValidator_7", "scm-pmm-opplugin", new Object[0])),
								new Object[] { e1.getMessage() });
                    }
                }
            }
            
        }
		
	}
	
}
