// Stand-in for the sibling mall app's service "MalShopCartMService" (reached by DispatchServiceHelper): the current user's shopping cart, kept as "mal_shopcart" rows (user, goods, goodsnumber, platform, qty).
package kd.scm.mal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MalShopCartMService {

    static final String CART = "mal_shopcart";

    /**
     * Adds lines {goodsId, qty, goodsNumber, platform} to the current user's cart. A line for goods already in
     * the cart from the same platform adds its qty to that row; otherwise a row is created. A line without
     * goodsId or with a qty that is missing or not positive is refused. Returns {"success": no line refused,
     * "cartIds": ids of the rows written, "errors": one text per refused line}.
     */
    public Map<String, Object> batchAddToCart(List<Map<String, Object>> lines) {
        long userId = RequestContext.get().getCurrUserId();
        List<String> errors = new ArrayList<>();
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        QFilter filter = new QFilter("user", "=", userId);
        for (DynamicObject row : BusinessDataServiceHelper.load(CART, "id,user,goods,goodsnumber,platform,qty", filter.toArray())) {
            rows.put(key(row.getLong("goods"), row.getString("platform")), row);
        }
        Map<String, DynamicObject> changed = new LinkedHashMap<>();
        int lineNo = 0;
        for (Map<String, Object> line : lines == null ? new ArrayList<Map<String, Object>>() : lines) {
            lineNo++;
            Long goodsId = DynamicObject.idOf(line.get("goodsId"));
            Object qtyValue = line.get("qty");
            BigDecimal qty = qtyValue == null ? null : new BigDecimal(String.valueOf(qtyValue).trim());
            if (goodsId == null || goodsId == 0L) {
                errors.add(String.format("line %d: no goods", lineNo));
                continue;
            }
            if (qty == null || qty.signum() <= 0) {
                errors.add(String.format("line %d: goods %s quantity must be greater than 0", lineNo, line.get("goodsNumber")));
                continue;
            }
            String platform = line.get("platform") == null ? "" : String.valueOf(line.get("platform"));
            String key = key(goodsId, platform);
            DynamicObject row = rows.get(key);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(CART);
                row.set("user", userId);
                row.set("goods", goodsId);
                row.set("goodsnumber", line.get("goodsNumber"));
                row.set("platform", platform);
                row.set("qty", qty);
                rows.put(key, row);
            } else {
                row.set("qty", row.getBigDecimal("qty").add(qty));
            }
            changed.put(key, row);
        }
        List<Object> cartIds = new ArrayList<>();
        if (!changed.isEmpty()) {
            DynamicObject[] toSave = changed.values().toArray(new DynamicObject[0]);
            SaveServiceHelper.save(toSave);
            for (DynamicObject row : toSave) {
                cartIds.add(row.getPkValue());
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        result.put("cartIds", cartIds);
        result.put("errors", errors);
        return result;
    }

    private static String key(long goodsId, String platform) {
        return goodsId + "|" + (platform == null ? "" : platform);
    }
}
