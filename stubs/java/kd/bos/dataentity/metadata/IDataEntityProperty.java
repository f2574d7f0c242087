/*
 * Stand-in for the host's entity property: its name, position and display name.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDataEntityProperty {

    String getName();

    int getOrdinal();

    ILocaleString getDisplayName();
}
