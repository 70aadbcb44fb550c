package org.gardavan.wangee.gs;

/**
 * 可执行的GeeSource。用来提供实际任务执行的GeeSource。说明：
 * 
 * 
 */
public interface ExecutableGeeSource extends GeeSource, GeeTaskService {

}
