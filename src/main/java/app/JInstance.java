/*
 * Holds a service name, environment and list of configurations that a copy shares with its source,
 * not duplicates.
 */
package app;

import java.util.ArrayList;
import java.util.List;

public class JInstance {
    String serviceName;
    String env;
    
    final List<JConfig> configs;
    
    public JInstance(JInstance ins) {
        if (null != ins) {
            this.configs = ins.configs;
            this.serviceName = ins.serviceName;
            this.env = ins.env;
        } else {
            this.configs = new ArrayList<>();
        }
    }
}
