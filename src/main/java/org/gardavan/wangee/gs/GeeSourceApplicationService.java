package org.gardavan.wangee.gs;

import org.gardavan.wangee.job.GeeTask;

/**
 * GeeSourceApplicationService，用来处理GeeSource调用的应用服务。说明：
 * 
 * 
 */
public interface GeeSourceApplicationService {

	/**
	 * 按指定要求申请GeeTaskService。
	 * 
	 * @param gsType
	 *            GeeSource类型。
	 * @param geeTask
	 *            GeeTask。
	 * @param geeSourceSelector
	 *            GeeSourceSelector。
	 * @return 如果申请成功则返回StrippedGeeSource，否则返回null。
	 */
	public StrippedGeeSource alloc(String gsType, GeeTask geeTask,
			GeeSourceSelector geeSourceSelector);

	/**
	 * 按指定要求重新申请GeeTaskService。
	 * 
	 * @param gsType
	 *            GeeSource类型。
	 * @param geeSourceId
	 *            GeeSource唯一标识。
	 * @return 如果申请成功则返回StrippedGeeSource，否则返回null。
	 */
	public StrippedGeeSource realloc(String gsType, String geeSourceId);

	/**
	 * 释放已经申请的GeeTaskService。
	 * 
	 * @param gsType
	 *            GeeSource类型。
	 * @param geeSourceId
	 *            GeeSource唯一标识。
	 */
	public void release(String gsType, String geeSourceId);
}
