/*
 * Entry point that can be created once per class load, then sets up the process before handing
 * over an app. initService records the service name, writes a pid file, picks the environment from
 * the appenv system property (default dev) and loads ./conf/<env>.ini, so -Dappenv=prod reads
 * ./conf/prod.ini. The returned app shares this factory's state.
 */
package app;

import common.api.AutobuildHelper;
import common.utils.config.SConfig;

import java.util.Date;

import org.apache.log4j.Logger;

public class JMicroAppFactory extends JInstance {
    /**
     * Set by the first create call, so any later call throws.
     */
    static boolean inited = false;
    
    public JMicroAppFactory() {
        super(null);
    }
    
    public JMicroApp initService(String serviceName) {
        this.serviceName = serviceName;
        
        System.out.println("[JMicroApp - " + serviceName + "] " + new Date() + " => Start service! ");
    
        AutobuildHelper.writePidFile();
    
        env = System.getProperty("appenv");
        
        if (env == null) {
            env = "dev";
        }
    
        SConfig.init("./conf/" + env  + ".ini");
    
        Logger.getLogger("profiler");
        
        return new JMicroApp(this);
    }
    
    public static JMicroAppFactory create() throws Exception {
        if(inited)
            throw new Exception("[JMicroApp - Error] This app is already inited!");
        
        inited = true;
        
        return new JMicroAppFactory();
    }
}
