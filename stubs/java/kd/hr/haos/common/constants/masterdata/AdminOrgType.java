/*
 * Stand-in for the admin-organisation service's kinds of organisation, by the id of their type
 * standard (haos_adminorgtypestd): 1020 is a department; every other standard is OTHER.
 */
package kd.hr.haos.common.constants.masterdata;

public enum AdminOrgType {
    DEPARTMENT(1020L),
    OTHER(0L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public static AdminOrgType getById(long id) {
        return id == DEPARTMENT.id ? DEPARTMENT : OTHER;
    }
}
