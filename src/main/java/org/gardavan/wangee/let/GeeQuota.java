/*
 * Read-only integer capacities for cpu cores, memory, storage and bandwidth.
 */
package org.gardavan.wangee.let;

public interface GeeQuota {
	int getCpuCores();

	int getMemorySize();

	int getStorageSize();

	int getBandwidth();

}
