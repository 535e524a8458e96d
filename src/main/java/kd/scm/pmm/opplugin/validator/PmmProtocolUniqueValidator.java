/*
 * Rejects protocol bills whose scope overlaps a protocol loaded for the same supplier. validate
 * collects supplier ids from "partyb". doValidate fetches those suppliers' protocols once and
 * groups them under the keys "A", "B" and "C". It then sends each bill, by its "purmode" and
 * "differentarea" fields, to one of three check methods. Each check method passes every group
 * through filterProtocol with the bill, then compares the bill's material ids, org ids or
 * "orgId_materialId" keys with each protocol's. It attaches errors with addErrorMessage and stops
 * after the first group that produces one.
 */
package kd.scm.pmm.opplugin.validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;
import kd.scm.pmm.business.validator.PmmProtocolValidatorService;

public class PmmProtocolUniqueValidator extends AbstractValidator {
    /**
     * These three constants are keys into the map returned by getProtocolGroupInfosByPurMode, and
     * every check method reads all three groups through them.
     */
    private static String KEY_ALL = "A";
    private static String KEY_PART = "B";
    private static String KEY_AREA = "C";

    @Override
    public void validate() {
        // Bills without a supplier add nothing to the set, so when no bill has one, no protocol is
        // fetched and no bill is checked at all.
        Set<Long> supIdSet = getSupplierIdSet(getDataEntities());
        if(supIdSet.size() > 0) {
            doValidate(supIdSet);
        }
    }

    private void doValidate(Set<Long> supIdSet) {
        // The protocols are fetched and grouped once for the whole supplier set, and the same
        // grouped map is shared by every bill in the loop below.
        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        ArrayList<ProtocolInfo> protocolInfoList = service.getProtocolList(supIdSet);
        Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos = service.getProtocolGroupInfosByPurMode(protocolInfoList);

        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();

            String purmode = dynamicObject.getString("purmode");
            boolean differentarea = dynamicObject.getBoolean("differentarea");
            // A purmode of "1" goes to checkAllOrgProtocol, and "2" with differentarea set goes to
            // checkAreaProtocol. Any other value, including "2" without differentarea, falls
            // through to checkPartOrgProtocol.
            if(purmode.equals("1")){
                checkAllOrgProtocol(protocolGroupInfos, extendedDataEntity);
            }else{
                if(purmode.equals("2") && differentarea){
                    checkAreaProtocol(protocolGroupInfos, extendedDataEntity);
                }
                else{
                    checkPartOrgProtocol(protocolGroupInfos, extendedDataEntity);
                }
            }
        }
    }

    /**
     * Builds three views of the "entryentity1" rows: material ids, purchasing org ids, and
     * "orgId_materialId" keys, so org 100 with material 7 gives "100_7". It then checks the
     * all-org, part-org and area groups in that order and returns after the first group that
     * yields an error.
     */
    private void checkAreaProtocol(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,
                                   ExtendedDataEntity extendedDataEntity) {

        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection materialEntrys = dynamicObject.getDynamicObjectCollection("entryentity1");
        Set<Long> materialSet = new HashSet<>(1024);
        Set<Long> orgSet = new HashSet<>(1024);
        List<String> srcOrgId_materialIds = new ArrayList<>(1024);
        StringBuilder strBuffer = new StringBuilder();
        for (DynamicObject row : materialEntrys) {
            if(null != row.getDynamicObject("material")){
                long materialId = row.getDynamicObject("material").getLong("id");
                materialSet.add(row.getDynamicObject("material").getLong("id"));

                // A row with a material but no purorg yet gives no "orgId_materialId" key.
                if(null != row.getDynamicObject("purorg")){
                    // The buffer is reset for each key because it is reused across rows and later
                    // for the date-range text.
                    strBuffer.setLength(0);
                    strBuffer.append(row.getDynamicObject("purorg").getLong("id")).append('_').append(materialId);
                    srcOrgId_materialIds.add(strBuffer.toString());
                }
            }

            // A row with a purorg but no material still adds its org, while an org id of 0 is left
            // out of the org set.
            if(null != row.getDynamicObject("purorg") &&  0L != row.getDynamicObject("purorg").getLong("id")){
                orgSet.add(row.getDynamicObject("purorg").getLong("id"));
            }
        }

        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        // Each group is narrowed by filterProtocol against this bill before any comparison, so
        // only the protocols it keeps can conflict.
        ArrayList<ProtocolInfo> protocolInfoAllOrgs = service.filterProtocol(protocolGroupInfos.get(KEY_ALL), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoPartOrgs = service.filterProtocol(protocolGroupInfos.get(KEY_PART), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoAreas = service.filterProtocol(protocolGroupInfos.get(KEY_AREA), dynamicObject);

        boolean isExit = false;
        if(protocolInfoAllOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoAllOrgs) {
                // An all-org protocol without materials conflicts whatever materials the bill
                // lists, and only the first such protocol is reported.
                if (info.getMaterialIds() == null || info.getMaterialIds().size() == 0) {
                    String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5df2\u5b58\u5728\u5168\u96c6\u56e2\u5171\u4eab\u7684\u534f\u8bae({0})\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_0",
                           "scm-pmm-opplugin", info.getProtocolBillNo());
                    addErrorMessage(extendedDataEntity, msg);
                    isExit = true;
                    break;
                }

                if (info.getMaterialIds() != null && info.getMaterialIds().size() > 0) {
                    // Bill materials {1,2} against protocol materials {2,3} give {2}, so any
                    // shared material raises the error. When the bill has no materials the result
                    // is empty and nothing is raised here.
                    Set<Long> diffMaterialIdSet = getDiffIdSet(materialSet, info.getMaterialIds());
                    if (diffMaterialIdSet.size() > 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u5168\u96c6\u56e2\u5171\u4eab\u4e14\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_1",
                                "scm-pmm-opplugin", info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        isExit = true;
                        break;
                    }
                }
            }

            if (isExit) {
                return;
            }
        }

        // A part-org protocol is compared only when it shares an org with the bill. An empty
        // protocol org list makes getDiffIdSet return the whole bill org set, so every bill org
        // counts as shared.
        if(protocolInfoPartOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoPartOrgs) {
                // The effect and invalid dates are joined with '-' and used only in message key
                // _2. The text is built even when the protocol is skipped below.
                strBuffer.setLength(0);
                strBuffer.append(getDateString(info.getEffectdate())).append('-')
                        .append(getDateString(info.getInvaliddate()));

                Set<Long> diffOrgIdSet = getDiffIdSet(orgSet, info.getOrgIds());
                if (diffOrgIdSet.size() <= 0) {
                    continue;
                }

                // A shared-org protocol without materials gives one message per shared org, naming
                // each org through the protocol's own org-name map, then stops the loop.
                if (null == info.getMaterialIds() || info.getMaterialIds().size() == 0) {
                    Map<Long,String> orgId_orgNameMap = info.getOrgId_orgNameMap();
                    for (Long orgId : diffOrgIdSet) {
                        String msg = ResManager.loadKDString("{0}\u5728{1}\u671f\u95f4\u5185\u5b58\u5728\u4ea4\u53c9\u534f\u8bae\u201c{2}\u201d", "PmmProtocolUniqueValidator_2",
                                "scm-pmm-opplugin", orgId_orgNameMap.get(orgId), strBuffer, info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                    }

                    isExit = true;
                    break;
                } else if (null != info.getMaterialIds() && info.getMaterialIds().size() > 0) {

                    // The protocol's keys are the cross product of its materials and orgs. Bill
                    // key "100_7" against protocol materials {7} and orgs {100,200} ("100_7",
                    // "200_7") shares "100_7" and fails.
                    List<String> tarOrgId_materialIds = getOrgIdMaterialIds(new HashSet<Long>(info.getMaterialIds()),
                            new HashSet<Long>(info.getOrgIds()));
                    List<String> diffOrgMaterials = getDiffOrgMaterialSet(srcOrgId_materialIds,tarOrgId_materialIds);
                    if (diffOrgMaterials.size() > 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u53ca\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_3",
                                "scm-pmm-opplugin", info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        isExit = true;
                        break;
                    }
                }
            }

            if (isExit) {
                return;
            }
        }

        if(protocolInfoAreas.size() > 0) {
            for (ProtocolInfo info : protocolInfoAreas) {
                // Area protocols carry their own keys. An empty key list makes
                // getDiffOrgMaterialSet return every bill key, so any keyed bill conflicts, and
                // only the first conflicting area protocol is reported.
                List<String> diffOrgMaterials = getDiffOrgMaterialSet(srcOrgId_materialIds,info.getOrgId_materialIds());

                if (diffOrgMaterials.size() > 0) {
                    String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u53ca\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_3",
                            "scm-pmm-opplugin", info.getProtocolBillNo());
                    addErrorMessage(extendedDataEntity, msg);
                    break;
                }
            }
        }
    }

    /**
     * Pairs every material with every org as "orgId_materialId", so 2 materials and 3 orgs give 6
     * keys, while an empty set on either side gives an empty list. Key order follows the iteration
     * of the given sets.
     */
    private List<String> getOrgIdMaterialIds(Set<Long> materialSet,Set<Long> orgSet){
        StringBuilder strBuffer = new StringBuilder();
        List<String> srcOrgId_materialIds = new ArrayList<>(1024);
        for(Long materialId:materialSet){
            for(Long orgId:orgSet){
                strBuffer.setLength(0);
                strBuffer.append(orgId).append('_').append(materialId);
                srcOrgId_materialIds.add(strBuffer.toString());
            }
        }
        return srcOrgId_materialIds;
    }

    /**
     * Keeps the source keys that also appear in the target, in source order. A null or empty
     * target returns the source list instance itself, meaning that every source key is treated as
     * overlapping.
     */
    private List<String> getDiffOrgMaterialSet(List<String> srcOrgId_materialIds,List<String> orgId_materialIds){
        List<String> diffMaterialIds = new ArrayList<>(1024);
        if (null == orgId_materialIds || orgId_materialIds.size() == 0) {
            return srcOrgId_materialIds;
        }

        for (String key : srcOrgId_materialIds) {
           if(orgId_materialIds.contains(key))
           {
                diffMaterialIds.add(key);
           }
        }

        return diffMaterialIds;
    }

    /**
     * Bill org ids come from "orgname" in "entryentity", separate from the material rows in
     * "entryentity1", so materials and orgs are compared independently and not as row pairs.
     * Groups are checked all-org, then part-org, then area.
     */
    private void checkPartOrgProtocol(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,
                                      ExtendedDataEntity extendedDataEntity) {
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection materialEntrys = dynamicObject.getDynamicObjectCollection("entryentity1");
        Set<Long> materialSet = new HashSet<>(1024);
        for (DynamicObject row : materialEntrys) {
            if(null != row.getDynamicObject("material")){
                materialSet.add(row.getDynamicObject("material").getLong("id"));
            }
        }

        DynamicObjectCollection orgEntrys = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<Long> orgIdSet = new HashSet<>(1024);
        for (DynamicObject row : orgEntrys) {
            if(null != row.getDynamicObject("orgname")){
                orgIdSet.add(row.getDynamicObject("orgname").getLong("id"));
            }
        }

        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        ArrayList<ProtocolInfo> protocolInfoAllOrgs = service.filterProtocol(protocolGroupInfos.get(KEY_ALL), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoPartOrgs = service.filterProtocol(protocolGroupInfos.get(KEY_PART), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoAreas = service.filterProtocol(protocolGroupInfos.get(KEY_AREA), dynamicObject);

        boolean isExit = false;
        if(protocolInfoAllOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoAllOrgs) {
                // A bill without materials conflicts with any all-org protocol, and so does a
                // protocol without materials.
                if (materialSet.size() == 0 || null == info.getMaterialIds() || info.getMaterialIds().size() == 0) {
                    String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5df2\u5b58\u5728\u5168\u96c6\u56e2\u5171\u4eab\u7684\u534f\u8bae({0})\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_0", "scm-pmm-opplugin",
                            info.getProtocolBillNo());
                    addErrorMessage(extendedDataEntity, msg);
                    isExit = true;
                    break;
                }

                // Reaching this point means both material lists are non-empty, so the intersection
                // below is a true overlap test.
                if (materialSet.size() > 0) {
                    Set<Long> diffMaterialIdSet = getDiffIdSet(materialSet, info.getMaterialIds());
                    if (diffMaterialIdSet.size() > 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u5168\u96c6\u56e2\u5171\u4eab\u4e14\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_1", "scm-pmm-opplugin",
                                info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        isExit = true;
                        break;
                    }
                }
            }

            if (isExit) {
                return;
            }
        }

        StringBuilder strBuffer = new StringBuilder();
        if(protocolInfoPartOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoPartOrgs) {
                List<Long> orgIds = info.getOrgIds();
                // The org overlap is computed first, and an empty protocol org list counts as
                // sharing every bill org.
                Set<Long> diffOrgIdSet = getDiffIdSet(orgIdSet, orgIds);

                strBuffer.setLength(0);
                strBuffer.append(getDateString(info.getEffectdate())).append('-')
                         .append(getDateString(info.getInvaliddate()));
                if (diffOrgIdSet.size() <= 0) {
                    continue;
                }

                // A bill without materials conflicts on every shared org, with one message per
                // org.
                if (materialSet.size() <= 0) {
                    Map<Long,String> orgId_orgNameMap = info.getOrgId_orgNameMap();
                    for (Long orgId : diffOrgIdSet) {
                        String msg = ResManager.loadKDString("{0}\u5728{1}\u671f\u95f4\u5185\u5b58\u5728\u4ea4\u53c9\u534f\u8bae\u201c{2}\u201d", "PmmProtocolUniqueValidator_2", "scm-pmm-opplugin",
                                orgId_orgNameMap.get(orgId), strBuffer, info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                    }

                    isExit = true;
                    break;
                } else if (null == info.getMaterialIds() || info.getMaterialIds().size() == 0) {
                    Map<Long,String> orgId_orgNameMap = info.getOrgId_orgNameMap();
                    for (Long orgId : diffOrgIdSet) {
                        String msg = ResManager.loadKDString("{0}\u5728{1}\u671f\u95f4\u5185\u5b58\u5728\u4ea4\u53c9\u534f\u8bae\u201c{2}\u201d", "PmmProtocolUniqueValidator_2", "scm-pmm-opplugin",
                                orgId_orgNameMap.get(orgId), strBuffer, info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                    }

                    isExit = true;
                    break;
                } else {
                    // Both sides list materials here and at least one org is shared, so any common
                    // material is an overlap.
                    Set<Long> diffMaterialIdSet = getDiffIdSet(materialSet, info.getMaterialIds());
                    if (diffMaterialIdSet.size() > 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u53ca\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_3", "scm-pmm-opplugin",
                                info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        isExit = true;
                        break;
                    }
                }
            }

            if (isExit) {
                return;
            }
        }

        if(protocolInfoAreas.size() > 0) {
            // With no bill materials, an area key conflicts when its org part, the text before
            // '_', is one of the bill's orgs. For example, "100_7" yields 100. isExit then breaks
            // the outer loop too.
            if (materialSet.size() == 0) {
                for (ProtocolInfo info : protocolInfoAreas) {
                    List<String> orgId_materialIds = info.getOrgId_materialIds();
                    for (String key : orgId_materialIds) {
                        String orgId = key.split("_")[0];
                        if (orgIdSet.contains(Long.parseLong(orgId))) {
                            String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5df2\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u7684\u534f\u8bae({0})\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_4", "scm-pmm-opplugin",
                                    info.getProtocolBillNo());
                            addErrorMessage(extendedDataEntity, msg);
                            isExit = true;
                            break;
                        }
                    }

                    if (isExit) {
                        break;
                    }
                }
            }

            if (materialSet.size() > 0) {
                // The bill's keys are the cross product of its materials and "orgname" orgs, and
                // the first key found in a protocol's key list reports that protocol and returns.
                List<String> srcOrgId_materialIds = getOrgIdMaterialIds(materialSet,orgIdSet);
                for (ProtocolInfo info : protocolInfoAreas) {
                    List<String> orgId_materialIds = info.getOrgId_materialIds();
                    for (String key : srcOrgId_materialIds) {
                        if(orgId_materialIds.contains(key))
                        {
                            String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u53ca\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_3", "scm-pmm-opplugin",
                                    info.getProtocolBillNo());
                            addErrorMessage(extendedDataEntity, msg);
                            isExit = true;
                            break;
                        }
                    }

                    if (isExit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Compares materials only, since no org entries of the bill are read. An all-org conflict ends
     * the check, and otherwise part-org and area protocols are compared.
     */
    private void checkAllOrgProtocol(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,
                                     ExtendedDataEntity extendedDataEntity) {
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection materialEntrys = dynamicObject.getDynamicObjectCollection("entryentity1");
        Set<Long> materialSet = new HashSet<>(1024);
        for (DynamicObject row : materialEntrys) {
            if(null != row.getDynamicObject("material")){
                materialSet.add(row.getDynamicObject("material").getLong("id"));
            }
        }

        PmmProtocolValidatorService service = new PmmProtocolValidatorService();
        ArrayList<ProtocolInfo> protocolInfoAllOrgs = service.filterProtocol(protocolGroupInfos.get(KEY_ALL), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoPartOrgs = service.filterProtocol(protocolGroupInfos.get(KEY_PART), dynamicObject);
        ArrayList<ProtocolInfo> protocolInfoAreas = service.filterProtocol(protocolGroupInfos.get(KEY_AREA), dynamicObject);

        boolean isExit = false;
        if(protocolInfoAllOrgs.size() > 0) {
            for (ProtocolInfo info : protocolInfoAllOrgs) {
                // A bill without materials conflicts with any all-org protocol, and so does a
                // protocol without materials.
                if (materialSet.size() == 0 || null == info.getMaterialIds() || info.getMaterialIds().size() == 0) {
                    String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5df2\u5b58\u5728\u5168\u96c6\u56e2\u5171\u4eab\u7684\u534f\u8bae({0})\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_0", "scm-pmm-opplugin",
                            info.getProtocolBillNo());
                    addErrorMessage(extendedDataEntity, msg);
                    isExit = true;
                    break;
                }

                if (materialSet.size() > 0) {
                    // The bill's material set is non-empty here, so the intersection with the
                    // protocol's materials decides the conflict under message key _5.
                    Set<Long> diffMaterialIdSet = getDiffIdSet(materialSet, info.getMaterialIds());
                    if (diffMaterialIdSet.size() > 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_5", "scm-pmm-opplugin",
                                info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        isExit = true;
                        break;
                    }
                }
            }

            if (isExit) {
                return;
            }
        }

        // Part-org and area protocols are compared on materials alone, without looking at their
        // orgs.
        if(protocolInfoPartOrgs.size() > 0 || protocolInfoAreas.size() > 0) {
            if(materialSet.size() != 0) {
                for (ProtocolInfo info : protocolInfoPartOrgs) {
                    // A part-org protocol without materials conflicts with any bill that lists
                    // materials.
                    if (null == info.getMaterialIds() || info.getMaterialIds().size() == 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5df2\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u7684\u534f\u8bae({0})\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_4", "scm-pmm-opplugin",
                                info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        isExit = true;
                        break;
                    } else {
                        Set<Long> diffIdSet = getDiffIdSet(materialSet, info.getMaterialIds());
                        if (diffIdSet.size() > 0) {
                            String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_5", "scm-pmm-opplugin",
                                    info.getProtocolBillNo());
                            addErrorMessage(extendedDataEntity, msg);
                            isExit = true;
                            break;
                        }
                    }
                }

                if (isExit) {
                    return;
                }

                // For an area protocol with null or empty material ids, getDiffIdSet returns the
                // whole bill set, so it conflicts. This is the last step, so the first hit only
                // needs a break.
                for (ProtocolInfo info : protocolInfoAreas) {
                    Set<Long> diffIdSet = getDiffIdSet(materialSet, info.getMaterialIds());
                    if (diffIdSet.size() > 0) {
                        String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5185\u5b58\u5728\u7269\u6599\u6e05\u5355\u91cd\u590d\u7684\u534f\u8bae\uff08{0}\uff09\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_5", "scm-pmm-opplugin",
                                info.getProtocolBillNo());
                        addErrorMessage(extendedDataEntity, msg);
                        break;
                    }
                }

            } else {
                // A bill without materials conflicts with every part-org and area protocol. Their
                // bill numbers are joined into one message, so "P1;P2;" is trimmed to "P1;P2" by
                // dropping the last ';'.
                StringBuilder msgBuilder = new StringBuilder();
                for (ProtocolInfo info : protocolInfoPartOrgs) {
                    msgBuilder.append(info.getProtocolBillNo()).append(';');
                }

                for (ProtocolInfo info : protocolInfoAreas) {
                    msgBuilder.append(info.getProtocolBillNo()).append(';');
                }

                if (msgBuilder.length() > 0) {
                    String msg = ResManager.loadKDString("\u534f\u8bae\u6709\u6548\u671f\u5df2\u5b58\u5728\u6309\u7ec4\u7ec7\u9694\u79bb\u7684\u534f\u8bae({0})\uff0c\u4e0d\u5141\u8bb8\u4ea4\u53c9\u3002", "PmmProtocolUniqueValidator_4",
                            "scm-pmm-opplugin", msgBuilder.subSequence(0, msgBuilder.length() - 1));
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }

    /**
     * Returns the source ids that the target also contains, so source {1,2} and target {2,3} give
     * {2}. A null or empty target returns the source set instance itself, which makes every source
     * id count as shared.
     */
    private Set<Long> getDiffIdSet(Set<Long> srcMaterialIdSet, List<Long> tarMaterials) {
        Set<Long> diffMaterialIds = new HashSet<>(1024);
        if (null == tarMaterials || tarMaterials.size() == 0) {
            return srcMaterialIdSet;
        }

        for (Long id : srcMaterialIdSet) {
            if (tarMaterials.contains(id)) {
                diffMaterialIds.add(id);
            }
        }

        return diffMaterialIds;
    }

    /**
     * Reads both the "partyb" reference and the raw "partyb_id" value of every data entity, and
     * the set collapses the same id seen through both.
     */
    private Set<Long> getSupplierIdSet(ExtendedDataEntity[] dataEntities) {
        Set<Long> supIdSet = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if(null != dynamicObject.getDynamicObject("partyb")){
                supIdSet.add(dynamicObject.getDynamicObject("partyb").getLong("id"));
            }

            if(null != dynamicObject.get("partyb_id")){
                supIdSet.add(dynamicObject.getLong("partyb_id"));
            }
        }

        return supIdSet;
    }

    /**
     * Converts the instant to a local date in the JVM's default zone, so the day shown depends on
     * the server zone, then formats it as year/month/day with slashes.
     */
    private String getDateString(Date date){
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }
}
