/*
 * Stand-in for the host's entity type: its name, display name and properties.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    ILocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();
}
