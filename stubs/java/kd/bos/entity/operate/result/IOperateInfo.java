/*
 * Stand-in for the host's operation message: its text, level and the key of its row.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();
}
