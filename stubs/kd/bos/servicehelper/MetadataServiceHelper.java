/* Stand-in of the host platform's API: the bill entities' metadata from the data file. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.TYPES.get(entity);
    }
}
