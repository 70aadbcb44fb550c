/*
 * Serializable mutable bean holding four integer capacities behind the read-only quota contract,
 * each set on its own through a setter.
 */
package org.gardavan.wangee.let;

import java.io.Serializable;

public class GeneralGeeQuota implements GeeQuota, Serializable {

	/**
	 * All four capacities start at 0, so an unset quota reports zero for every resource.
	 */
	protected int cpuCores = 0;

	protected int memorySize = 0;

	protected int storageSize = 0;

	protected int bandwidth = 0;

	@Override
	public int getCpuCores() {
		return cpuCores;
	}

	public void setCpuCores(int cpuCores) {
		this.cpuCores = cpuCores;
	}

	@Override
	public int getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(int memorySize) {
		this.memorySize = memorySize;
	}

	@Override
	public int getStorageSize() {
		return storageSize;
	}

	public void setStorageSize(int storageSize) {
		this.storageSize = storageSize;
	}

	@Override
	public int getBandwidth() {
		return bandwidth;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

}
