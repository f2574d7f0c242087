/*
 * Stand-in for the host's base-data service. The use range of base data: an entity with a
 * createorg property gives each organisation the rows it created and the rows without a creator;
 * base data without createorg is open to every organisation (no filter).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (MetadataServiceHelper.getDataEntityType(entityName).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or("createorg", "=", null);
    }
}
