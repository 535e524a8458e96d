/*
 * Creates missing product records while a protocol-material import is being saved, and deletes
 * them again when a bill's save fails. beforeSave walks each imported bill and checks its supplier
 * and protocol against the stored ent_prodrequest with the same bill number. It collects the goods
 * numbers from the bill's entry rows and saves a new pmm_prodmanage record for each number not yet
 * in ent_prodmanage. The saved ids are cached in AppCache under the bill number. save lets the
 * base import run, then reads those cached ids for each failed bill and deletes them, but only
 * while the shared isSuccess flag set in beforeSave is still true.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 协议物料导入保存插件
 *
 */
public class PmmProdAuditImportOp extends BatchImportPlugin {

	/**
	 * Holds the bill number of the bill handled in beforeSave; its saved product ids are cached
	 * under it, and save() rolls back each failed bill's ids under its own bill number.
	 */
	private String billno  = null;
	/**
	 * Starts true and is set false only when a bill is rejected for status A goods; it is never
	 * reset, so after that save skips rollback for every bill this instance handles.
	 */
	private boolean isSuccess = true;
	private static final Log log = LogFactory.getLog(PmmProdAuditImportOp.class.getName());

	/**
	 * Runs before the base save; goods numbers are gathered into a set, so a number repeated
	 * across rows counts once. A bill is left alone when it has no protocol, when no
	 * ent_prodrequest carries its bill number, or when its supplier number or protocol bill number
	 * differs from that request's.
	 */
	@Override
	protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
		super.beforeSave(rowdatas, logger);
		for (ImportBillData data : rowdatas) { //导入的数据
			List<Object> entryRows = (List<Object>) data.getData().get("entryentity");   //entryentity是明细单据体的标识 得到的就是明细的行
			Set<String> goodNumSet=new HashSet<>(1024);
			// String.valueOf turns a missing bill number into the text "null", and that text then
			// serves as both cache key and query value.
			billno = String.valueOf(data.getData().get("billno"));
			// Ids cached by an earlier import of this bill number are no longer this import's to roll back.
			AppCache.get(billno).remove("pks");
			for (int i = 0; i < entryRows.size(); i++) {
				Map<String,Object> row = (Map<String,Object>) entryRows.get(i);
				if(null != row.get("goods")){
					Map<String,Object> goodsMap=(Map) row.get("goods");
					goodNumSet.add(String.valueOf(goodsMap.get("number")));
				}
			}
			Map<String,Object> supplierMap = (Map<String,Object>) data.getData().get("supplier");
			Map<String,Object> protocolMap=(Map<String,Object>) data.getData().get("protocolid");
			if(null==protocolMap) continue;
			// A bill without a supplier gets a null number here, which fails the match below, so
			// the bill is skipped.
			Object supNumber = null == supplierMap ? null : supplierMap.get("number");
			Object proBillno = protocolMap.get("billno");
			QFilter prodFilter = new QFilter("billno","=",billno);
			String prodRequestSelectors="org,bizpartner,curr,supplier.id,supplier.number,protocolid.billno";
			DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", prodRequestSelectors, prodFilter.toArray());
			if(prodRequests.size()==0) continue;
			// Only the first request row supplies the partner, currency, supplier id and
			// organisation for the new products.
			long bizpartner= prodRequests.get(0).getLong("bizpartner");
			long  cur=prodRequests.get(0).getLong("curr");
			String number=prodRequests.get(0).getString("supplier.number");
			long supId =prodRequests.get(0).getLong("supplier.id");
			String pbillno = prodRequests.get(0).getString("protocolid.billno");
			Long org=prodRequests.get(0).getLong("org");
			//取产品主数据数据
			if(null!=supNumber&&supNumber.equals(number)&&null!=proBillno&&proBillno.equals(pbillno)){
				Set<String> removeSet = new HashSet<>(1024);
				QFilter qFilter=new QFilter("number", "in", goodNumSet); //构建参数,按照参数,批量查询
				String selectors="number,status";
				// Every number found here goes into removeSet whatever its status, so existing
				// products are never created again.
				DynamicObjectCollection prodmanages = QueryServiceHelper.query("ent_prodmanage", selectors, qFilter.toArray());	//查询数据
				StringBuilder saveGoodsStr=new StringBuilder();
				for (DynamicObject prod:prodmanages) {
					removeSet.add(prod.getString("number"));
					if("A".equals(prod.getString("status"))) {
						saveGoodsStr.append(prod.getString("number")).append(',');
					}
				}
				// If any existing product has status A, this bill is marked failed and dropped, and
				// no goods are created for the bills after it.
				if(saveGoodsStr.length()>0){
					String goodsNumbers = saveGoodsStr.substring(0,saveGoodsStr.length()-1);
					String msg = ResManager.loadKDString("导入失败，商品“{0}”已存在暂存状态的商品。",
							"PmmProdAuditImportOp_0", "scm-pmm-opplugin", new Object[] { goodsNumbers });
					logger.log(data.getStartRowIndex(), msg).fail();
					rowdatas.remove(data);
					isSuccess = false;
					return;
				}
				// For example, rows with G1, G2 and G3, where only G2 exists and is not status A,
				// leave {G1, G3} to create.
				goodNumSet.removeAll(removeSet);	//求差集,只保存缺少数据
				//数据保存实例对象开始
				List<DynamicObject> entProdmanageList = new ArrayList<>(1024);
				List<String> entProdNumberList = new ArrayList<>(1024);
				for (int i = 0; i < entryRows.size(); i++) {
					Map<String,Object> row = (Map<String,Object>) entryRows.get(i);
					if(null != row.get("goods")){
						Map<String,Object> goodsMap=(Map<String,Object>) row.get("goods");
						// A row whose goods has no number is never skipped, so it always gets a
						// product created; a number is taken out of the set once, so two rows with it create one product.
						if(null != goodsMap.get("number") && !goodNumSet.remove(String.valueOf(goodsMap.get("number")))) continue;
						DynamicObject entProdmanage = createEntProdmanage(row,bizpartner, cur,supId,org);
						entProdmanageList.add(entProdmanage);
						entProdNumberList.add(entProdmanage.getString("number"));
					}
				}
				/**
				 * 进行保存
				 */
				if(entProdmanageList.size()>0){
					OperateOption saveOption = OperateOption.create();
					saveOption.setVariableValue("isStrict", "false");
					saveOption.setVariableValue("ishasright", "true");
					// The save runs with isStrict false and ishasright true; if it fails, this
					// bill's row gets the errors and nothing is cached.
					OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",entProdmanageList.toArray(new DynamicObject[0]), saveOption);
					// A failed save leaves the bill in rowdatas, so the base save still processes
					// it.
					if(!saveResult.isSuccess()){
						logger.log(data.getStartRowIndex(), ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())).fail();
						continue;
					}
					// Only the ids the save operation reports as successful are cached, as JSON
					// text, for rollback in save().
					String pks= SerializationUtils.toJsonString(saveResult.getSuccessPkIds());
					IAppCache appCache = AppCache.get(billno);//获取缓存实例对象
					appCache.put("pks",pks);//缓存产品编码pk集合
					// Restores each object's number from the list taken before the save operation,
					// then writes the objects again with SaveServiceHelper.
					for (int i = 0; i < entProdmanageList.size(); i++) {
						DynamicObject info = entProdmanageList.get(i);
						info.set("number", entProdNumberList.get(i));
					}
					SaveServiceHelper.save(entProdmanageList.toArray(new DynamicObject[0]));
				}
			}
		}
	}

	/**
	 * Calls the base save first and treats its data as one map per bill with a Boolean success
	 * entry; the same result is returned whatever the rollback does.
	 */
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		ApiResult result = super.save(rowdatas, logger);
		if(null!=result.getData()&&isSuccess){
			List<Map<String, Object>> billResults = (List<Map<String, Object>>)result.getData();
			// Each failed bill rolls back the ids cached under its own bill number; the results follow the bills' order.
			for (int b = 0; b < billResults.size(); b++) {
				if(!(Boolean)billResults.get(b).get("success")){
					IAppCache appCache = AppCache.get(String.valueOf(rowdatas.get(b).getData().get("billno")));
					// No cached ids means no products were created for this bill, so there is
					// nothing to delete.
					String pks=appCache.get("pks", String.class);
					if(pks==null)continue;
					List<Object> pkList=SerializationUtils.fromJsonString(pks,List.class);
					List<Long> pkList_long = new ArrayList<>(1024);
					// Each id goes through its text form, so numeric and string entries both
					// become long values; for example, 12345 becomes 12345L.
					for (Object id : pkList) {
						pkList_long.add(Long.parseLong(String.valueOf(id)));
					}
					OperateOption deleteOption = OperateOption.create();
					deleteOption.setVariableValue("isStrict", "false");
					deleteOption.setVariableValue("ishasright", "true");
					OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", pkList_long.toArray(), deleteOption);
					// A failed delete is only logged; the cache entry is still removed and the
					// loop moves on to the next bill.
					if(!deleteResult.isSuccess()){
						log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
					}
					appCache.remove("pks");
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * 产品实例化数据赋值
	 * @param row 封装了明细行数据
	 * @param bizpartner 生产商
	 * @return 新建的产品对象
	 */
	private DynamicObject createEntProdmanage(Map<String,Object> row,long bizpartner, long cur,long supId,Long org) {
		// Builds an unsaved pmm_prodmanage object from one entry row; the name falls back to the
		// goods number when the row gives no name.
		DynamicObject entGood =ORM.create().newDynamicObject("pmm_prodmanage");
		if(null != row.get("goods")){
			Map<String,Object> goodsMap = (Map<String,Object> )row.get("goods");
			if(null == goodsMap.get("name")){
				entGood.set("name", goodsMap.get("number"));
			}else{
				entGood.set("name", goodsMap.get("name"));
			}
			entGood.set("number",goodsMap.get("number"));
		}

		entGood.set("barcode",row.get("barcode"));
		entGood.set("taxtype", "1");
		//单价
		Object goodsprice=row.get("price");
		if(null != goodsprice){
			entGood.set("price", new BigDecimal(String.valueOf(goodsprice)));
		}
		//含税单价
		Object goodstaxprice=row.get("taxprice");
		// When both prices are present, the tax-inclusive one overwrites price, so price 10 with
		// taxprice 11.3 leaves price at 11.3.
		if(null != goodstaxprice){
			entGood.set("taxprice", new BigDecimal(String.valueOf(goodstaxprice)));
			entGood.set("price", new BigDecimal(String.valueOf(goodstaxprice)));
		}
		//计量单位
		if(null != row.get("unit")){
			Long bdVal=getBdVal(row,"unit","bd_measureunits");
			// getBdVal returns 0 when nothing matched, and then the unit stays unset; the same
			// holds for the category below.
			if(bdVal!=0) {
				entGood.set("unit", bdVal);
			}
		}
		//商品内部分类
		if(null != row.get("class")){
			Long bdVal=getBdVal(row,"class","mdr_goodsclass");
			if(bdVal!=0) {
				entGood.set("category", bdVal);
			}
		}
		String goodremark="";
		if(null != goodremark){
			entGood.set("remark",goodremark);
		}

		entGood.set("origin", "2");//来源
		entGood.set("status", "A");//状态
		entGood.set("enable", "1");//可见性
		entGood.set("mallstatus", "F");
		entGood.set("source", "1");
		entGood.set("standard", Long.parseLong("944841720602823680"));
		entGood.set("creator_id", RequestContext.get().getCurrUserId());
		// The business partner from the current request context takes precedence, and the one from
		// ent_prodrequest is used only when the context has none.
		if(null==RequestContext.get().getBizPartnerId()) {
			entGood.set("bizpartner", bizpartner);
		}else {
			entGood.set("bizpartner", RequestContext.get().getBizPartnerId());
		}
		entGood.set("supplier_id", supId);
		entGood.set("createorg", org);//创建组织
		entGood.set("curr", cur);
		return entGood;
	}

	/**
	 * Returns the id of the first bdName record whose number or name equals the row's value. It
	 * returns 0 when both are null or when no record matches.
	 */
	private Long getBdVal(Map<String, Object> row, String columnName, String bdName) {
		Map<String,Object> valueMap = (Map<String,Object>) row.get(columnName);
		Object number=valueMap.get("number");
		Object name=valueMap.get("name");
		if(null == name && null==number) return 0L;
		QFilter bdQfilter=new QFilter("number", "=", number);
		bdQfilter.or(new QFilter("name","=",name));
		DynamicObjectCollection bdCol = QueryServiceHelper.query(bdName, "id,number", bdQfilter.toArray());				//查询数据
		if(bdCol.size()>0) return bdCol.get(0).getLong("id");
		else return 0L;
	}
}
