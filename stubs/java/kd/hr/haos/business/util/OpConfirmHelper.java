/*
 * Stand-in for the haos confirmation helper: an operation stops with the confirmation message
 * unless its option carries the user's confirmation for the key (variable KEY=true), which the
 * user gives by running the operation again with that variable.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDBizException;

public final class OpConfirmHelper {

    private OpConfirmHelper() {
    }

    public static void showConfirmMessage(OperateOption option, String key, String message) {
        if (!"true".equals(option.getVariableValue(key))) {
            throw new KDBizException(message);
        }
    }
}
