/*
 * Stand-in for the haos change-message service: stores a change-message record of an
 * organisation (haos_adminchangemsg, status "0") and dispatches the stored ones (status "1").
 */
package kd.hr.haos.business.domain.org.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminChangeMsgService {

    private static final Log LOG = LogFactory.getLog(AdminChangeMsgService.class);

    private final HRBaseServiceHelper messages = new HRBaseServiceHelper("haos_adminchangemsg");

    /** Stores the message of a revise: the organisation, its version after the revise and its name. */
    public void saveReviseAdminOrgMsgDetail(DynamicObject reviseDy, DynamicObject afterVersionDy) {
        DynamicObject message = messages.generateEmptyDynamicObject();
        message.set("boid", reviseDy.getLong("boid"));
        message.set("adminorg", afterVersionDy.getLong("id"));
        message.set("changetype", "revise");
        message.set("name", afterVersionDy.getString("name"));
        message.set("status", "0");
        messages.save(new DynamicObject[] {message});
    }

    /** Dispatches the stored messages not sent yet. */
    public void handleChangeMsg() {
        DynamicObject[] pending = messages.query("status", new QFilter("status", "=", "0").toArray());
        for (DynamicObject message : pending) {
            LOG.info("change message of organisation {0}: {1}", message.getLong("boid"), message.getString("changetype"));
            message.set("status", "1");
        }
        messages.save(pending);
    }
}
