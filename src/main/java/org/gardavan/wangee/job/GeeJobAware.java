package org.gardavan.wangee.job;

/**
 * 带状态的GeeJob。说明：
 * 
 * 
 */
public interface GeeJobAware extends GeeJob {

    /**
     * 获得运行状态。
     * 
     * @return 运行状态。
     */
    public RunningState getRunningState();

    /**
     * 设置运行状态。
     * 
     * @param runningState
     *            运行状态。
     */
    public void setRunningState(RunningState runningState);
}
