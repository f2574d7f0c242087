/*
 * Stand-in for the host's main entity type: a dynamic type with its operations (key, type,
 * plug-in classes, validator classes) as the entity's metadata file gives them.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, Operation> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String table, String displayName) {
        super(name, table, displayName);
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }

    /** One operation of the entity. */
    public static final class Operation {
        private final String key;
        private final String type;
        private final List<String> plugins;
        private final List<String> validators;

        public Operation(String key, String type, List<String> plugins, List<String> validators) {
            this.key = key;
            this.type = type;
            this.plugins = plugins;
            this.validators = validators;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public List<String> getPlugins() {
            return plugins;
        }

        public List<String> getValidators() {
            return validators;
        }
    }
}
