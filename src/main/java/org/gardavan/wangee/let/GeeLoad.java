/*
 * Read-only load figures, as doubles, for cpu, memory, storage and bandwidth.
 */
package org.gardavan.wangee.let;

public interface GeeLoad {
	double getCpuLoad();

	double getMemoryLoad();

	double getStorageLoad();

	double getBandwidthLoad();
}
