/*
 * Stand-in for the host's data entity state: which properties count as changed by the user.
 * Nothing here reads the marks, so setting one keeps nothing.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {

    public void setBizChanged(int ordinal, boolean changed) {
    }
}
