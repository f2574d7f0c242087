/*
 * Stand-in for the host's error levels of an operation message.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
