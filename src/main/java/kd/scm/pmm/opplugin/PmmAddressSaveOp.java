/*
 * Fills address fields while merchant address records are saved. In the transaction phase each
 * row's division id is looked up in bd_admindivision through the cache. wholeaddress becomes the
 * division full name joined to the map address with '_'. When JD is among the opened mall numbers,
 * divisions at level 2 or deeper are also sent to the JD address API, and the returned province,
 * city, county and town ids are stored in jdaddressnum. API failures do not stop the save; their
 * stack traces are gathered and written as one warning.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.util.ExceptionUtil;

import net.sf.json.JSONObject;

/**
 * 商家地址保存
 *
 */
public class PmmAddressSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log =  LogFactory.getLog(PmmAddressSaveOp.class.getName());
    public PmmAddressSaveOp() {
    }

    /**
     * Declares the fields the transaction phase reads or writes, so they are loaded on the
     * entities it receives.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	e.getFieldKeys().add("address");
    	e.getFieldKeys().add("mapaddress");
    	e.getFieldKeys().add("jdaddressnum");
    	e.getFieldKeys().add("wholeaddress");
    	e.getFieldKeys().add("default");
    }
    
    public void beginOperationTransaction(BeginOperationTransactionArgs e)   {
    	// Holds the distinct division ids of all rows, so rows that share a division need only one
    	// cache lookup.
    	Set<Long> admindivisionIdSet = new HashSet<>(16);
    	DynamicObject[] dataEntities = e.getDataEntities();
    	for (DynamicObject dynamicObject : dataEntities) {
			admindivisionIdSet.add(dynamicObject.getLong("address"));
		}
    	// Evaluated once for the whole batch; every JD-specific step below is skipped when it is
    	// false.
    	boolean hasJdToken = isHasJdToken();
    	List<Long> addressIds = new ArrayList<>(dataEntities.length);
    	Map<Object, DynamicObject> admindivisionDynMap = BusinessDataServiceHelper.loadFromCache(admindivisionIdSet.toArray(new Object[0]), "bd_admindivision");
    	for (DynamicObject dynamicObject : dataEntities){
    		//地址
    		String addressId = dynamicObject.getString("address");
    		// Blank ids and the literal text "null" are skipped, because Long.valueOf would throw
    		// on them.
    		if (hasJdToken && !StringUtils.isEmpty(addressId) && !StringUtils.equals("null", addressId)) {
				addressIds.add(Long.valueOf(addressId));
			}
    	}
    	DynamicObjectCollection divisionDyns = QueryServiceHelper.query("bd_admindivision",
				"id,number,name,fullname,level,country",
				new QFilter[] { new QFilter("id", "in", addressIds)});
    	// Keyed by the id as a string, so it matches the row's getString("address") lookup below.
    	Map<String, DynamicObject> idAndDivisionMap = divisionDyns.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("id"), dynamicObject -> dynamicObject));
    	StringBuilder logMesg = new StringBuilder();
    	for (DynamicObject dynamicObject : dataEntities){
    		handleWholeAddress(admindivisionDynMap, dynamicObject);
    		if (hasJdToken) {
    			//地址
    			DynamicObject admindivisionDyn = idAndDivisionMap.get(dynamicObject.getString("address"));
	    		//至少是在区级别的
	    		if (admindivisionDyn != null && admindivisionDyn.getInt("level") >= 2) {
	    			String adminFullName = admindivisionDyn.getString("fullname");
	    			// For fullname "F" and map address "M" the API receives "F_M", the same form
	    			// as wholeaddress.
	    			String address = adminFullName + "_" + dynamicObject.getString("mapaddress");
	    			String jdAdrNum = "";
	    			try {
	    				jdAdrNum = getJdAdrNumFromApi(address);
	    			}catch (Exception exception) {
	    				logMesg.append(ExceptionUtil.getStackTrace(exception)).append(System.lineSeparator());
					}
	        		dynamicObject.set("jdaddressnum", jdAdrNum);
				}
			}
    	}
    	// Writes only one warning per save, and only when at least one call failed.
    	if(logMesg.length() > 0) {
			log.warn(logMesg.toString());
		}
    }
    
    /**
     * 是否已配置京东Token
     * @return
     */
    private boolean isHasJdToken() {
    	 List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();
		 // A missing opened-mall list counts as JD not configured.
		 if(openedMalNos == null) return false;
    	return openedMalNos.contains(EcPlatformEnum.ECPLATFORM_JD.getVal());
    }
    
    /**
     * 处理完整地址
     * @param admindivisionDynMap
     * @param dynamicObject
     */
    private void handleWholeAddress(Map<Object, DynamicObject> admindivisionDynMap, DynamicObject dynamicObject) {
    	String mapaddress = dynamicObject.getString("mapaddress");
    	// The cache map is read with the Long id. A row without a division found in
    	// bd_admindivision gets the map address alone.
    	DynamicObject admindivisionDyn = admindivisionDynMap.get(dynamicObject.getLong("address"));
    	if (admindivisionDyn == null) {
    		dynamicObject.set("wholeaddress", mapaddress);
    		return;
    	}
		String fullName = admindivisionDyn.getString("fullname");
		// For example, fullname "F" and map address "M" give wholeaddress "F_M".
		dynamicObject.set("wholeaddress", fullName + "_" +mapaddress);
    }

    /**
     * 京东地址转换
     * @param address
     * @return
     */
	private String getJdAdrNumFromApi(String address) {
		// The API reply is parsed as JSON, and its four id fields are joined with '_' in province,
		// city, county, town order.
		JSONObject jdAdr = JSONObject.fromObject(JdApiUtil.getAddressJonString(address));
		StringBuilder sb = new StringBuilder();
		sb.append(jdAdr.getString("provinceId")).append('_').append(jdAdr.getString("cityId")).append('_')
		.append(jdAdr.getString("countyId"));
		sb.append('_');
		// json-lib renders a JSON null as the text "null", so a missing town becomes 0. For
		// example, province 1, city 2 and county 3 with no town give "1_2_3_0".
		if ("null".equals(jdAdr.getString("townId"))) {
			sb.append('0');
		} else {
			sb.append(jdAdr.getString("townId"));
		}
		return sb.toString();
	}
}
