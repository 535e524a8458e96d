/*
 * Three public steps feed one another. getProtocolList turns the suppliers' protocols, except
 * drafts and terminated ones, into ProtocolInfo objects. getProtocolGroupInfosByPurMode splits
 * those into three purchase-mode groups. filterProtocol then picks, from one list, the other
 * protocols of the current supplier whose validity period overlaps the current one. All dates are
 * cut to the start of their day before comparison, and a missing date acts as an open bound.
 */
package kd.scm.pmm.business.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;

/**
 * 协议唯一性校验服务：读取供应商已有协议，按采购模式分组，并筛出与当前协议有效期交叉的协议。
 */
public class PmmProtocolValidatorService {

    private static final String PMM_PROTOCOL = "pmm_protocol";

    /** 全集团共享 */
    private static final String KEY_ALL = "A";
    /** 按组织隔离 */
    private static final String KEY_PART = "B";
    /** 按组织隔离且分区域 */
    private static final String KEY_AREA = "C";

    /**
     * Any purMode other than these two values, null included, falls into group B.
     */
    private static final String PURMODE_ALL = "1";
    private static final String PURMODE_PART = "2";

    /** 单据状态：暂存 */
    private static final String BILLSTATUS_SAVE = "A";
    /** 协议状态：已终止 */
    private static final String PROTOCOLSTATUS_END = "D";

    private static final String SELECTORS = "id,billno,partyb,purmode,differentarea,effectdate,invaliddate,"
            + "billstatus,protocolstatus,entryentity.orgname,entryentity1.material,entryentity1.purorg";

    /**
     * 读取供应商的已有协议（暂存、已终止的协议除外）。
     *
     * @param supplierIds 供应商（乙方）id
     * @return 协议信息
     */
    public ArrayList<ProtocolInfo> getProtocolList(Set<Long> supplierIds) {
        ArrayList<ProtocolInfo> protocolInfos = new ArrayList<>(16);
        if (supplierIds == null || supplierIds.isEmpty()) {
            return protocolInfos;
        }
        DynamicObject[] protocols = BusinessDataServiceHelper.load(PMM_PROTOCOL, SELECTORS,
                new QFilter[]{new QFilter("partyb", "in", supplierIds)});
        for (DynamicObject protocol : protocols) {
            // A protocol is dropped when either its bill status is draft or its protocol status is
            // terminated. Every other status, null included, is kept.
            if (BILLSTATUS_SAVE.equals(protocol.getString("billstatus"))
                    || PROTOCOLSTATUS_END.equals(protocol.getString("protocolstatus"))) {
                continue;
            }
            protocolInfos.add(toProtocolInfo(protocol));
        }
        return protocolInfos;
    }

    /**
     * 按采购模式分组：A 全集团共享（purmode 1），C 按组织隔离且分区域（purmode 2 且 differentarea），B 其他。
     * 三个分组总是存在。
     */
    public Map<String, ArrayList<ProtocolInfo>> getProtocolGroupInfosByPurMode(ArrayList<ProtocolInfo> protocolInfos) {
        // The three lists are created up front, so callers can use get(key) for any of the three
        // keys without a null check, even for null input.
        Map<String, ArrayList<ProtocolInfo>> groups = new HashMap<>(4);
        groups.put(KEY_ALL, new ArrayList<ProtocolInfo>());
        groups.put(KEY_PART, new ArrayList<ProtocolInfo>());
        groups.put(KEY_AREA, new ArrayList<ProtocolInfo>());
        if (protocolInfos == null) {
            return groups;
        }
        for (ProtocolInfo info : protocolInfos) {
            // Example: purMode "1" goes to A whatever differentArea holds. "2" with differentArea
            // true goes to C, and "2" with false goes to B.
            if (PURMODE_ALL.equals(info.getPurMode())) {
                groups.get(KEY_ALL).add(info);
            } else if (PURMODE_PART.equals(info.getPurMode()) && info.isDifferentArea()) {
                groups.get(KEY_AREA).add(info);
            } else {
                groups.get(KEY_PART).add(info);
            }
        }
        return groups;
    }

    /**
     * 筛出同一供应商、有效期与当前协议交叉的其他协议（不含当前协议本身），从不返回 null。
     * 有效期按天比较，生效日期为空视为无起始，失效日期为空视为长期有效。
     *
     * @param protocolInfos 一组已有协议，可为 null
     * @param protocol      当前协议
     */
    public ArrayList<ProtocolInfo> filterProtocol(ArrayList<ProtocolInfo> protocolInfos, DynamicObject protocol) {
        ArrayList<ProtocolInfo> result = new ArrayList<>(16);
        if (protocolInfos == null || protocolInfos.isEmpty() || protocol == null) {
            return result;
        }
        long protocolId = protocol.getLong("id");
        String billNo = protocol.getString("billno");
        long supplierId = protocol.getLong("partyb_id");
        // Because of day truncation, a protocol ending in the evening of one day and another
        // starting that morning are treated as overlapping.
        Date effectdate = dayStart(protocol.getDate("effectdate"));
        Date invaliddate = dayStart(protocol.getDate("invaliddate"));
        for (ProtocolInfo info : protocolInfos) {
            // Once the current protocol has an id, it is skipped by id. An unsaved one (id 0) is
            // matched by bill number instead, and a blank bill number matches nothing, so no entry
            // is skipped.
            if (protocolId != 0L ? info.getProtocolId() == protocolId : isSameBillNo(billNo, info.getProtocolBillNo())) {
                continue;
            }
            // The list can hold protocols of several suppliers, since getProtocolList loads for a
            // whole set, so each entry is compared against the current protocol's supplier.
            if (info.getSupplierId() != supplierId) {
                continue;
            }
            if (isOverlap(effectdate, invaliddate, dayStart(info.getEffectdate()), dayStart(info.getInvaliddate()))) {
                result.add(info);
            }
        }
        return result;
    }

    private ProtocolInfo toProtocolInfo(DynamicObject protocol) {
        ProtocolInfo info = new ProtocolInfo();
        info.setProtocolId(protocol.getLong("id"));
        info.setProtocolBillNo(protocol.getString("billno"));
        info.setSupplierId(protocol.getLong("partyb_id"));
        info.setPurMode(protocol.getString("purmode"));
        info.setDifferentArea(protocol.getBoolean("differentarea"));
        info.setEffectdate(protocol.getDate("effectdate"));
        info.setInvaliddate(protocol.getDate("invaliddate"));
        // Rows without an org are skipped. An org repeated across rows is listed once, and its
        // name entry keeps the later row's value.
        for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity")) {
            long orgId = row.getLong("orgname_id");
            if (orgId == 0L) {
                continue;
            }
            if (!info.getOrgIds().contains(orgId)) {
                info.getOrgIds().add(orgId);
            }
            DynamicObject org = row.getDynamicObject("orgname");
            info.getOrgId_orgNameMap().put(orgId, org == null ? null : org.getString("name"));
        }
        for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
            long materialId = row.getLong("material_id");
            if (materialId == 0L) {
                continue;
            }
            if (!info.getMaterialIds().contains(materialId)) {
                info.getMaterialIds().add(materialId);
            }
            // A material row without a purchase org still adds the material id, but no
            // org_material key.
            long purOrgId = row.getLong("purorg_id");
            if (purOrgId != 0L) {
                String key = purOrgId + "_" + materialId;
                if (!info.getOrgId_materialIds().contains(key)) {
                    info.getOrgId_materialIds().add(key);
                }
            }
        }
        return info;
    }

    /**
     * [eff1, inv1] 与 [eff2, inv2] 是否有交叉；null 为无边界。
     */
    private boolean isOverlap(Date eff1, Date inv1, Date eff2, Date inv2) {
        // Two periods overlap when each starts no later than the other ends, and equal days count.
        // Example: day 1 to day 10 and day 10 to day 20 overlap, while day 1 to day 9 and day 10
        // to day 20 do not.
        boolean startBeforeOtherEnd = eff1 == null || inv2 == null || eff1.compareTo(inv2) <= 0;
        boolean otherStartBeforeEnd = eff2 == null || inv1 == null || eff2.compareTo(inv1) <= 0;
        return startBeforeOtherEnd && otherStartBeforeEnd;
    }

    private boolean isSameBillNo(String billNo, String otherBillNo) {
        // A non-empty bill number is required, so two protocols that both lack bill numbers are
        // never treated as the same.
        return billNo != null && !billNo.isEmpty() && billNo.equals(otherBillNo);
    }

    private Date dayStart(Date date) {
        // Null passes through unchanged, so isOverlap can read it as an unbounded end.
        return date == null ? null : DateUtil.getDayStart(date);
    }
}
