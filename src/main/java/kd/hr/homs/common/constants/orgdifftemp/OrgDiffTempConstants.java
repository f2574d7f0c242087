/*
 * Constants of the organisation difference pool (homs_orgdifftemp).
 */
package kd.hr.homs.common.constants.orgdifftemp;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

public interface OrgDiffTempConstants {

    /** Base-data entity -> the record's field that names a row of it. */
    Map<String, String> BASE_DATA_MAP = ImmutableMap.<String, String>builder()
            .put("haos_adminorgtype", "adminorgtype")
            .put("bos_org", "corporateorg")
            .put("haos_adminorglayer", "adminorglayer")
            .put("haos_adminorgfunction", "adminorgfunction")
            .put("haos_safelevel", "safelevel")
            .put("haos_safetype", "safetype")
            .put("haos_workplace", "workplace")
            .build();
}
