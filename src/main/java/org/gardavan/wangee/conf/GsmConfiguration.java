/*
 * Serializable holder that groups a property map, a class name, a list of property file names and
 * a list of GspConfiguration entries. Every field starts null and is stored as given, with no
 * defaults or checks.
 */
package org.gardavan.wangee.conf;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GsmConfiguration implements Serializable {
    protected Map<String, Object> yeeProps;

    protected String rmsClazz;

    protected List<String> rmsPropFiles;

    /**
     * Each entry carries the pool sizing, ratio limit and queue size settings for one source type.
     */
    protected List<GspConfiguration> gspConfigurations;

    public Map<String, Object> getYeeProps() {
        return yeeProps;
    }

    public void setYeeProps(Map<String, Object> yeeProps) {
        this.yeeProps = yeeProps;
    }

    public String getRmsClazz() {
        return rmsClazz;
    }

    public void setRmsClazz(String rmsClazz) {
        this.rmsClazz = rmsClazz;
    }

    public List<String> getRmsPropFiles() {
        return rmsPropFiles;
    }

    public void setRmsPropFiles(List<String> rmsPropFiles) {
        this.rmsPropFiles = rmsPropFiles;
    }

    public List<GspConfiguration> getGspConfigurations() {
        return gspConfigurations;
    }

    public void setGspConfigurations(
            List<GspConfiguration> gspConfigurations) {
        this.gspConfigurations = gspConfigurations;
    }

}
