/*
 * Single-operation contract for registering an instance of the read-only contract.
 */
package org.gardavan.wangee.let;

public interface GeeLetManagmentService {
	void regist(GeeLet geeLet);
}
