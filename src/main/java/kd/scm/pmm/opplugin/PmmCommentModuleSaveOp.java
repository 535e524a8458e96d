/*
 * Builds the display text of each comment dimension before its save transaction. The number of the
 * record's group picks one of six kinds, and that kind's settings are turned into the
 * dimensionparam field. Star groups get a fixed five-star text, score groups a scale text from the
 * score code, and text groups copy the placeholder. Label groups join the label names, level
 * groups join the localized grade names, and picture groups format the picture count. A group
 * number that matches none of the kinds leaves dimensionparam as loaded.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * 评价模块 添加纬度限制
 */
public final class PmmCommentModuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the fields the transaction hook reads from each record, plus dimensionparam, which it
     * writes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("group");
        fieldKeys.add("num");
        fieldKeys.add("score");
        fieldKeys.add("score");
        fieldKeys.add("placeholder");
        fieldKeys.add("label.name");
        fieldKeys.add("level");
        fieldKeys.add("picturenum");
        fieldKeys.add("dimensionparam");

    }

    /**
     * 事务保存前的预处理方法
     *
     * 将各维度的配置转换为维度参数文本
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // 获取当前小类下属的大类
            String group = dynamicObject.getDynamicObject("group").getString("number");
            if (ProdCommentTypeEnum.STARS.getVal().equals(group)) {    // 星星
                dynamicObject.set("dimensionparam", ResManager.loadKDString("5星", "PmmCommentModuleSaveOp_0", "scm-pmm-opplugin", new Object[0]));
            } else if (ProdCommentTypeEnum.SCORE.getVal().equals(group)) {   // 评分
                String score = dynamicObject.getString("score");
                // Score codes A to D stand for the 100-, 50-, 10- and 5-point scales; any other
                // code leaves dimensionparam unchanged.
                if ("A".equals(score)) {
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("100分制", "PmmCommentModuleSaveOp_1", "scm-pmm-opplugin", new Object[0]));
                } else if ("B".equals(score)) {
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("50分制", "PmmCommentModuleSaveOp_2", "scm-pmm-opplugin", new Object[0]));
                } else if ("C".equals(score)) {
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("10分制", "PmmCommentModuleSaveOp_3", "scm-pmm-opplugin", new Object[0]));
                } else if ("D".equals(score)) {
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("5分制", "PmmCommentModuleSaveOp_4", "scm-pmm-opplugin", new Object[0]));
                }
            } else if (ProdCommentTypeEnum.TEXT.getVal().equals(group)) {  // 文字
                dynamicObject.set("dimensionparam", dynamicObject.get("placeholder"));
            } else if (ProdCommentTypeEnum.LABEL.getVal().equals(group)) {     // 标签
                // 获取标签的名称
                DynamicObjectCollection labels = dynamicObject.getDynamicObjectCollection("label");
                StringBuilder labelName = new StringBuilder();
                // Each name is followed by a comma, so the labels a, b and c build "a,b,c,".
                for (DynamicObject label : labels) {
                    // 拼接它的名称
                    labelName.append(label.getDynamicObject("fbasedataid").getString("name")).append(",");
                }

                // 长度超过1000时截断，否则去掉末尾的","
                if (labelName.length() > 1000) {
                    // The cut keeps exactly the first 1000 characters, which may end in a comma or
                    // in the middle of a name.
                    dynamicObject.set("dimensionparam", labelName.substring(0, 1000));
                } else {
                    // The delete removes the trailing comma, so "a,b," becomes "a,b"; no labels give "".
                    dynamicObject.set("dimensionparam", labelName.delete(Math.max(labelName.length() - 1, 0), labelName.length()).toString());
                }
            } else if (ProdCommentTypeEnum.LEVEL.getVal().equals(group)) {     // 等级
                StringBuilder msg = new StringBuilder();
                String level = dynamicObject.getString("level");
                // The level field holds comma-separated codes; for example, "A,C" yields the good
                // and bad grade texts joined by a comma, and codes other than A, B and C are
                // ignored.
                String[] split = level.split(",");
                for (String value : split) {
                    if ("A".equals(value)) {
                        msg.append(ResManager.loadKDString("好评", "PmmCommentModuleSaveOp_6", "scm-pmm-opplugin", new Object[0])).append(",");
                    } else if ("B".equals(value)) {
                        msg.append(ResManager.loadKDString("中评", "PmmCommentModuleSaveOp_7", "scm-pmm-opplugin", new Object[0])).append(",");
                    } else if ("C".equals(value)) {
                        msg.append(ResManager.loadKDString("差评", "PmmCommentModuleSaveOp_8", "scm-pmm-opplugin", new Object[0])).append(",");
                    }
                }
                // 删除最后一个","
                msg.delete(Math.max(msg.length() - 1, 0), msg.length());
                dynamicObject.set("dimensionparam", msg.toString());
            } else if (ProdCommentTypeEnum.PICTURE.getVal().equals(group)) {   //  图片
                //	{0}张
                dynamicObject.set("dimensionparam", ResManager.loadKDString("{0}张数量", "PmmCommentModuleSaveOp_5", "scm-pmm-opplugin",
                        dynamicObject.getString("picturenum")));
            }
        }
    }
}
