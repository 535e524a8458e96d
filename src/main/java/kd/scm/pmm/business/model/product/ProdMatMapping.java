/*
 * Holds one goods id paired with one material id and never changes after construction. Equality
 * and hashing use both ids, so a Set drops exact duplicates but keeps two mappings that share a
 * goods id and differ in material.
 */
package kd.scm.pmm.business.model.product;

/**
 * 商品与物料的对应关系（一个商品对应一个物料）。
 */
public class ProdMatMapping {

    private final long goodsId;

    private final long materialId;

    public ProdMatMapping(long goodsId, long materialId) {
        this.goodsId = goodsId;
        this.materialId = materialId;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping other = (ProdMatMapping) o;
        return goodsId == other.goodsId && materialId == other.materialId;
    }

    @Override
    public int hashCode() {
        // Mixes both ids with the multiplier 31 and uses the same two fields as equals, so equal
        // mappings always get equal hashes.
        return 31 * Long.hashCode(goodsId) + Long.hashCode(materialId);
    }

    @Override
    public String toString() {
        return "ProdMatMapping{goodsId=" + goodsId + ", materialId=" + materialId + "}";
    }
}
