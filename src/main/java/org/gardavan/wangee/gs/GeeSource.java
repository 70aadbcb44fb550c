package org.gardavan.wangee.gs;

import java.io.Serializable;
import java.util.Map;

/**
 * GeeSource，Gee集的一个组成单元。说明：
 * 
 * 
 */
public interface GeeSource {

	/**
	 * 获得GeeSource唯一标识。
	 * 
	 * @return GeeSource唯一标识。
	 */
	public String getSourceId();

	/**
	 * 获得GeeLet唯一标识。
	 * 
	 * @return GeeLet唯一标识。
	 */
	public String getLetId();

	/**
	 * 获得GeeSource类型。
	 * 
	 * @return GeeSource类型。
	 */
	public String getGsType();

	/**
	 * 获得GeeSource标签Map。包含GeeSource相关属性、配置信息。
	 * 
	 * @return GeeSource标签Map。
	 */
	public Map<String, Serializable> getTags();

}
