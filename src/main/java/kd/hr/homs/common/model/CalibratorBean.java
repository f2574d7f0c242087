/*
 * One finding of a check: its message text, resource key and arguments, loaded through ResManager
 * from the resource project the caller names.
 */
package kd.hr.homs.common.model;

import kd.bos.dataentity.resource.ResManager;

public class CalibratorBean {

    private final String text;
    private final String key;
    private final Object[] args;

    public CalibratorBean(String text, String key, Object... args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getMessage(String project) {
        return ResManager.loadKDString(text, key, project, args);
    }
}
