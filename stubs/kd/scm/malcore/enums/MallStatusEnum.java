// Stand-in for the maker's library kd.scm.malcore.enums.MallStatusEnum: listing status of a goods in the mall (pending A, listed B).
package kd.scm.malcore.enums;

public enum MallStatusEnum {

    /** 待上架: pending listing. */
    UNSOLD("A"),
    /** 已上架: listed. */
    SOLD("B");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
