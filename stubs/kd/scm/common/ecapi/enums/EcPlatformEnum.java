// Stand-in for the maker's library kd.scm.common.ecapi.enums.EcPlatformEnum: the e-commerce platforms a mall goods row or authorization can come from.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {

    /** The self-built mall (goods managed in pmm_prodmanage). */
    ECPLATFORM_SELF("1", "自建商城"),
    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_XFS("4", "鑫方盛"),
    ECPLATFORM_ZKH("5", "震坤行");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The platform with this value, or null when no platform has it. */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
