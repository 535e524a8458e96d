// Stand-in for the maker's library kd.scm.common.ecapi.jd.JdApiUtil: the JD address API, resolving names against the area tree in scenario setting "jdAreas".
package kd.scm.common.ecapi.jd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

/**
 * The area table is a tree: "jdAreas": [{"id": 19, "name": "广东省", "children": [{"id": 1607, "name": "深圳市",
 * "children": [{"id": 3155, "name": "南山区", "children": [{"id": 63187, "name": "粤海街道"}]}]}]}].
 */
public class JdApiUtil {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] LEVEL_KEYS = {"provinceId", "cityId", "countyId"};

    /**
     * Converts an address "province_city_county[_town]_detail" into JD area ids:
     * {"provinceId":19,"cityId":1607,"countyId":3155,"townId":63187} (townId null when the part after the
     * county is not a town of it, i.e. it is already the detail address). Names are compared trimmed and
     * exactly; an unknown province, city or county name, or a missing area table, throws.
     */
    public static String getAddressJonString(String address) {
        if (address == null || address.trim().isEmpty()) {
            throw new KDBizException("JD address: the address is blank.");
        }
        List<String> parts = new ArrayList<>();
        for (String part : address.split("_")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        Object table = Store.setting("jdAreas");
        if (!(table instanceof List)) {
            throw new KDBizException("JD address: no area table (setting jdAreas).");
        }
        List<?> level = (List<?>) table;
        Map<String, Object> answer = new LinkedHashMap<>();
        String parent = "";
        for (int i = 0; i < LEVEL_KEYS.length; i++) {
            String name = i < parts.size() ? parts.get(i) : null;
            Map<?, ?> area = name == null ? null : find(level, name);
            if (area == null) {
                throw new KDBizException(String.format("JD address: no %s named \"%s\"%s.",
                        LEVEL_KEYS[i].replace("Id", ""), name, parent.isEmpty() ? "" : " in " + parent));
            }
            answer.put(LEVEL_KEYS[i], toLong(area.get("id")));
            parent = parent.isEmpty() ? name : parent + "_" + name;
            level = children(area);
        }
        Map<?, ?> town = parts.size() > LEVEL_KEYS.length ? find(level, parts.get(LEVEL_KEYS.length)) : null;
        answer.put("townId", town == null ? null : toLong(town.get("id")));
        try {
            return JSON.writeValueAsString(answer);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<?, ?> find(List<?> areas, String name) {
        for (Object item : areas) {
            if (item instanceof Map && name.equals(String.valueOf(((Map<?, ?>) item).get("name")).trim())) {
                return (Map<?, ?>) item;
            }
        }
        return null;
    }

    private static List<?> children(Map<?, ?> area) {
        Object children = area.get("children");
        return children instanceof List ? (List<?>) children : Collections.emptyList();
    }

    private static Long toLong(Object id) {
        return id == null ? null : Long.valueOf(String.valueOf(id).trim());
    }
}
