package kd.bos.ext.mmc.business.query.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Looks up bill types of a bill entity.
 */
public class BillTypeQueryHelper {

    /**
     * The entity's default bill type, read from cache, or null when it has none.
     */
    public static DynamicObject getBillTypesCache(String entityName) {
        QFilter formFilter = new QFilter("billformid", "=", entityName);
        QFilter defaultFilter = new QFilter("isdefault", "=", "1");
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache(
                "bos_billtype",
                new QFilter[]{formFilter, defaultFilter}
        );
        if (billTypes == null || billTypes.isEmpty()) {
            return null;
        }
        return billTypes.values().iterator().next();
    }
}
