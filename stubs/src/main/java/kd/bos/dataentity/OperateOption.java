// Stand-in of the platform type kd.bos.dataentity.OperateOption, written from this module's calls.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named text variables passed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The value, or null when not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
