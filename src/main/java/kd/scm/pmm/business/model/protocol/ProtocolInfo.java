/*
 * Mutable holder for one protocol's data, used in uniqueness checks. Scalar fields are filled
 * through setters. The org, org-name, material and org_material collections exist empty from
 * construction and are filled through the live references their getters return.
 */
package kd.scm.pmm.business.model.protocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 协议（pmm_protocol）唯一性校验用的协议信息。
 */
public class ProtocolInfo {

    private long protocolId;

    private String protocolBillNo;

    /** 乙方（供应商） */
    private long supplierId;

    /** 采购模式：1 全集团共享，2 按组织隔离 */
    private String purMode;

    /** 分区域 */
    private boolean differentArea;

    private Date effectdate;

    private Date invaliddate;

    /** 采购组织范围（entryentity.orgname） */
    private List<Long> orgIds = new ArrayList<>();

    /**
     * Maps each org id in the org list to its display name; the value is null when the org row
     * carried no org object.
     */
    private Map<Long, String> orgId_orgNameMap = new HashMap<>();

    /** 物料清单（entryentity1.material） */
    private List<Long> materialIds = new ArrayList<>();

    /** 物料清单中的 "采购组织id_物料id"（entryentity1.purorg、entryentity1.material） */
    private List<String> orgId_materialIds = new ArrayList<>();

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public String getProtocolBillNo() {
        return protocolBillNo;
    }

    public void setProtocolBillNo(String protocolBillNo) {
        this.protocolBillNo = protocolBillNo;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getPurMode() {
        return purMode;
    }

    public void setPurMode(String purMode) {
        this.purMode = purMode;
    }

    public boolean isDifferentArea() {
        return differentArea;
    }

    public void setDifferentArea(boolean differentArea) {
        this.differentArea = differentArea;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public void setEffectdate(Date effectdate) {
        this.effectdate = effectdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    /**
     * Returns the internal list rather than a copy, so adding to the result changes this object;
     * the protocol validator fills it this way and checks contains() first to avoid repeats.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public Map<Long, String> getOrgId_orgNameMap() {
        return orgId_orgNameMap;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    /**
     * Each string joins a purchase-org id and a material id with an underscore: org 5 and material
     * 9 give "5_9". A key is added only when both ids are non-zero.
     */
    public List<String> getOrgId_materialIds() {
        return orgId_materialIds;
    }
}
