/*
 * Checks comment templates that are being enabled so that no goods class is held by two templates.
 * It first compares the class entries of the batch entities with each other. It then queries
 * enabled pmm_commenttemplate records for the classes left without an in-batch conflict. Problems
 * are added as errors on the entities rather than thrown. Entities marked alluse, or whose enable
 * is already "1", are left out of both checks.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 启用时校验商品分类是否都被占用 若占用则校验不通过
 */
public class PmmCommentTemplateEnableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// classIdAndDyn holds the classes still to be looked up in the database, each with its
		// claiming entity. containClassIds keeps the first claimant of every class seen, even
		// after a conflict drops that class from classIdAndDyn.
		Map<Long, ExtendedDataEntity> classIdAndDyn = new HashMap<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> containClassIds = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			if (dynamicObject.getBoolean("alluse")
					|| "1".equals(dynamicObject.getString("enable"))) {
				continue;
			}
			DynamicObjectCollection classEntry = dynamicObject
					.getDynamicObjectCollection("commtplclassentry");
			for (DynamicObject entry : classEntry) {
				DynamicObject classDyn = entry.getDynamicObject("class");
				long classId = classDyn.getLong("id");
				String classNumber = classDyn.getString("number");
				ExtendedDataEntity firstExtend = containClassIds.get(classId);
				if (firstExtend != null) {
					// Example: A lists class 10, then B and C also list 10. B gets an error naming
					// A, and removing 10 from classIdAndDyn also puts an error on A. C then gets
					// an error naming A, but the removal now returns null, so A is not reported
					// twice.
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
							"\u5546\u54c1\u5206\u7c7b\u201c{0}\u201d\u5df2\u88ab\u6a21\u677f\u201c{1}\u201d\u5360\u7528\uff0c\u65e0\u6cd5\u542f\u7528\uff0c\u8bf7\u6392\u9664\u91cd\u590d\u5206\u7c7b\u518d\u91cd\u8bd5\u3002", "PmmCommentTemplateEnableValidator_0",
							"scm-pmm-opplugin", new Object[] { classNumber,
									firstExtend.getDataEntity().getString("number") }));
					ExtendedDataEntity removed = classIdAndDyn.remove(classId);
					if (removed != null) {
						this.addErrorMessage(firstExtend, ResManager.loadKDString(
								"\u5546\u54c1\u5206\u7c7b\u201c{0}\u201d\u5df2\u88ab\u6a21\u677f\u201c{1}\u201d\u5360\u7528\uff0c\u65e0\u6cd5\u542f\u7528\uff0c\u8bf7\u6392\u9664\u91cd\u590d\u5206\u7c7b\u518d\u91cd\u8bd5\u3002", "PmmCommentTemplateEnableValidator_0",
								"scm-pmm-opplugin",
								new Object[] { classNumber, dynamicObject.getString("number") }));
					}
					continue;
				}
				classIdAndDyn.put(classId, extendedDataEntity);
				containClassIds.put(classId, extendedDataEntity);
			}
		}

		// Only classes without an in-batch conflict are queried, so an entity already reported for
		// a batch conflict is not reported again for a template in the database.
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and("commtplclassentry.class.id", "in", classIdAndDyn.keySet());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_commenttemplate",
				"id,number,commtplclassentry.class.id class,commtplclassentry.class.number classnumebr",
				qFilter.toArray(), "id")) {
			// Rows come ordered by id. Removing the class on its first match gives each claimant
			// at most one error per class, naming the lowest-id enabled template that holds it.
			// The alias classnumebr must stay spelled the same in the select list and here.
			dataSet.forEach(row -> {
				ExtendedDataEntity claimant = classIdAndDyn.remove(row.getLong("class"));
				if (claimant != null) {
					this.addErrorMessage(claimant,
							ResManager.loadKDString("\u5546\u54c1\u5206\u7c7b\u201c{0}\u201d\u5df2\u88ab\u6a21\u677f\u201c{1}\u201d\u5360\u7528\u3002",
									"PmmCommentTemplateEnableValidator_1", "scm-pmm-opplugin",
									new Object[] { row.getString("classnumebr"), row.getString("number") }));
				}
			});
		}
	}

}
