/*
 * Stand-in for the HR platform's data access of one entity, over one in-memory store of all
 * entities' rows by id. Reads hand out copies, and saves store copies, so a caller that changes a
 * row changes nothing stored until it saves it.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    /** Every entity's stored rows, by entity name and id. */
    public static final Map<String, Map<Long, DynamicObject>> STORE = new TreeMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private Map<Long, DynamicObject> rows() {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    /** The stored rows that meet every filter; the fields are all there, whichever are named. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return rows().values().stream().filter(row -> Arrays.stream(filters).allMatch(f -> f.test(row)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(Object pk) {
        DynamicObject row = rows().get(((Number) pk).longValue());
        return row == null ? null : row.copy();
    }

    public void saveOne(DynamicObject row) {
        updateDatas(new DynamicObject[] {row});
    }

    /** Stores a copy of each row; a row with no id first gets the next free one. */
    public void updateDatas(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0) {
                row.set("id", rows().keySet().stream().max(Long::compare).orElse(0L) + 1);
            }
            rows().put(row.getLong("id"), row.copy());
        }
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> rows().remove(((Number) pk).longValue()));
    }
}
