/*
 * Stand-in for the platform's transaction handle over the in-memory store: a nested handle joins
 * the outer transaction, and one marked for rollback puts the store back, when the outermost
 * closes, as it was when the outermost began.
 */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static boolean rollback;
    private static Map<String, Map<Long, DynamicObject>> snapshot;

    TXHandle() {
        if (depth++ == 0) {
            rollback = false;
            snapshot = new LinkedHashMap<>();
            HRBaseServiceHelper.STORE.forEach((entity, rows) -> snapshot.put(entity, new LinkedHashMap<>(rows)));
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth == 0 && rollback) {
            HRBaseServiceHelper.STORE.clear();
            HRBaseServiceHelper.STORE.putAll(snapshot);
        }
    }
}
