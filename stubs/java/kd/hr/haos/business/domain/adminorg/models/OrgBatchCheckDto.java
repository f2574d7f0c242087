/*
 * Stand-in for the admin-organisation service's record of an organisation in a bill in transit:
 * the organisation, its change type and the bill.
 */
package kd.hr.haos.business.domain.adminorg.models;

public class OrgBatchCheckDto {

    private final Long orgBoId;
    private final String name;
    private final Long changeTypeId;
    private final String changeTypeName;
    private final Long billId;
    private final String billNo;

    public OrgBatchCheckDto(Long orgBoId, String name, Long changeTypeId, String changeTypeName, Long billId,
                            String billNo) {
        this.orgBoId = orgBoId;
        this.name = name;
        this.changeTypeId = changeTypeId;
        this.changeTypeName = changeTypeName;
        this.billId = billId;
        this.billNo = billNo;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public Long getAdminOrgBoid() {
        return orgBoId;
    }

    public String getName() {
        return name;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public String getChangeTypeName() {
        return changeTypeName;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }
}
