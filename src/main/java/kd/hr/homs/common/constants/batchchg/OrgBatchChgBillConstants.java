/*
 * Ids of the organisation change types (haos_orgchangetype) that a batch change bill uses.
 */
package kd.hr.homs.common.constants.batchchg;

public interface OrgBatchChgBillConstants {

    Long CHANGE_TYPE_ADD = 1010L;
    Long CHANGE_TYPE_PARENT = 1020L;
    Long CHANGE_TYPE_INFO = 1030L;
    Long CHANGE_TYPE_DISABLE = 1040L;
    Long CHANGE_TYPE_MERGE = 1050L;
    Long CHANGE_TYPE_SPLIT = 1060L;
}
