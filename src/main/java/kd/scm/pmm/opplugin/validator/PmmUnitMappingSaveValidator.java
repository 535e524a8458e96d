/*
 * Rejects a unit mapping when a different saved pmm_unitmapping record already has the same ecunit
 * and platform. It loads platform display names from the current tenant's enabled pmm_ecadmit
 * standards with openstatus "2". It then collects the ecunit values of all entities and queries
 * existing mappings for them once. Those mappings are keyed by ecunit and platform joined with
 * "_", and the ids are compared.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmUnitMappingSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Loaded before anything else and used only to put a readable platform name into the
		// message.
		Map<String, String> standardMap = getStandardMap();
		Set<String> ecUnits = new HashSet<String>(16);
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dyo = dataEntity.getDataEntity();
			ecUnits.add(dyo.getString("ecunit"));
		}
		// The query is skipped only when the batch is empty, since each entity adds its ecunit to
		// the set.
		if (ecUnits.size() > 0) {
			QFilter qFilter = new QFilter("ecunit", "in", ecUnits);
			DynamicObjectCollection unitMappings = QueryServiceHelper.query("pmm_unitmapping", "id,ecunit,platform",
					qFilter.toArray());
			Map<String, Long> unitMap = new HashMap<String, Long>(16);
			for (DynamicObject row : unitMappings) {
				// For example, ecunit "box" on platform "2" gives the key "box_2". If stored rows
				// repeat a key, the last one read overwrites the earlier.
				unitMap.put(row.getString("ecunit") + "_" + row.getString("platform"), row.getLong("id"));
			}
			for (final ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject dyo = dataEntity.getDataEntity();
				String ecunit = dyo.getString("ecunit");
				String platform = dyo.getString("platform");
				long id = dyo.getLong("id");
				String key = ecunit + "_" + platform;
				if (null != unitMap.get(key)) {
					long savedId = unitMap.get(key);
					// Only a different id triggers the message, so re-saving the record that
					// already owns the key passes.
					if (savedId != id) {
						String msg = ResManager.loadKDString("电商平台：{0}，已存在名称为“{1}”的计量单位，不允许引入。",
								"PmmUnitMappingSaveValidator_0", "scm-pmm-opplugin",
								new Object[] { standardMap.get(platform), ecunit });
						this.addMessage(dataEntity, msg);
					}
				}
			}
		}
	}


	/**
	 * 获取电商平台的下拉映射
	 */
	private Map<String, String> getStandardMap() {
		Map<String, String> standardMap = new HashMap<String, String>(16);
		DynamicObjectCollection standardDyos = getStandardDyos();
		for (DynamicObject row : standardDyos) {
			// Later rows overwrite earlier ones that share a platform value.
			standardMap.put(row.getString("platform"), row.getString("name"));
		}
		return standardMap;
	}

	/**
	 * 获取电商接入标准
	 */
	private DynamicObjectCollection getStandardDyos() {
		// Restricts to enabled standards with openstatus "2" that belong to the tenant of the
		// current request.
		QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("openstatus", "=", "2").and(
				new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
		return QueryServiceHelper.query("pmm_ecadmit",
				"id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[] { qFilter },
				"platform desc");
	}
}
