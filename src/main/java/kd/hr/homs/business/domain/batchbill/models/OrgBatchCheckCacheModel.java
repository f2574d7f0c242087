/*
 * What a structure check of a batch change bill works on: the operate type (2 the bill, 3 a
 * chart list), the check type ("billBatch" reads the bill's entries, "billChart..." the detail
 * rows of a chart list), the bill id, its effective date and the change type of the rows checked.
 * A bean, so that it travels as JSON in an option variable.
 */
package kd.hr.homs.business.domain.batchbill.models;

import java.util.Date;

public class OrgBatchCheckCacheModel {

    private int operateType;
    private String checkType;
    private Long currentBillId;
    private Date effectDate;
    private Long changeType;

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public Long getCurrentBillId() {
        return currentBillId;
    }

    public void setCurrentBillId(Long currentBillId) {
        this.currentBillId = currentBillId;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Long getChangeType() {
        return changeType;
    }

    public void setChangeType(Long changeType) {
        this.changeType = changeType;
    }
}
