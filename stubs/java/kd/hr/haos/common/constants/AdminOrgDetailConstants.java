/*
 * Stand-in for the admin-organisation service's constants: the ids of the change types.
 */
package kd.hr.haos.common.constants;

public interface AdminOrgDetailConstants {

    Long ID_CHANGETYPE_ADD = 1010L;
    Long ID_CHANGETYPE_PARENT = 1020L;
    Long ID_CHANGETYPE_INFO = 1030L;
    Long CHANGE_TYPE_DISABLE = 1040L;
    Long CHANGE_TYPE_MERGE = 1050L;
    Long CHANGE_TYPE_SPLIT = 1060L;
}
