package org.gardavan.wangee.gs;

import java.util.List;

/**
 * GeeSourceManagmentService，用来处理GeeSource管理的服务。说明：
 * 
 * 
 */
public interface GeeSourceManagmentService {

	/**
	 * 注册GeeSource。
	 * 
	 * @param geeSource
	 *            GeeSource。
	 */
	public void regist(GeeSource geeSource);

	/**
	 * 批量注册GeeSource。
	 * 
	 * @param geeSources
	 *            List[GeeSource]。
	 */
	public void regist(List<GeeSource> geeSources);

	/**
	 * 更新GeeSource。
	 * 
	 * @param geeSource
	 *            GeeSource。
	 */
	public void update(GeeSource geeSource);

	/**
	 * 注销GeeSource。
	 * 
	 * @param gsType
	 *            GeeSource类型。
	 * @param sourceId
	 *            GeeSource唯一标识。
	 */
	public void unregist(String gsType, String sourceId);

	/**
	 * 批量注销GeeSource。
	 * 
	 * @param gsType
	 *            GeeSource类型。
	 * @param sourceIds
	 *            List[GeeSource唯一标识]。
	 */
	public void unregist(String gsType, List<String> sourceIds);

	/**
	 * 注销GeeLet的所有GeeSource。
	 * 
	 * @param letId
	 *            GeeLet唯一标识。
	 */
	public void unregistByLetId(String letId);

	/**
	 * 获得指定类型的GeeSource集合。
	 * 
	 * @param gsType
	 *            GeeSource类型。
	 * @return List[GeeSource]。
	 */
	public List<GeeSource> getGeeSourcesBySourceType(String gsType);
}
