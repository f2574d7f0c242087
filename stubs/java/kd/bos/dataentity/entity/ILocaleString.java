/*
 * Stand-in for the host's multi-language text: a map of language to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language. */
    String getLocaleValue();
}
