// Stand-in for the maker's library kd.scm.common.enums.BillStatusEnum: the bill status codes (saved A, submitted B, audited C).
package kd.scm.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
