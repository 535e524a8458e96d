// Stand-in for the maker's library kd.scm.malcore.enums.ProdCommentTypeEnum: the comment dimension groups, matched against the group number of a comment module.
package kd.scm.malcore.enums;

public enum ProdCommentTypeEnum {

    /** 星星 */
    STARS("01"),
    /** 评分 */
    SCORE("02"),
    /** 文字 */
    TEXT("03"),
    /** 标签 */
    LABEL("04"),
    /** 等级 */
    LEVEL("05"),
    /** 图片 */
    PICTURE("06");

    private final String val;

    ProdCommentTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
