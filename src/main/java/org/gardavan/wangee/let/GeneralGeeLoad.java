/*
 * Mutable serializable holder for four load doubles that packs them into a 32-byte array and back.
 * The order is always cpu, memory, storage, bandwidth, and toBytes and fromBytes must keep the
 * same order and byte positions.
 */
package org.gardavan.wangee.let;

import java.io.Serializable;

import org.gardavan.lang.util.BytesConvertor;

public class GeneralGeeLoad implements GeeLoad, Serializable {

	protected double cpuLoad;

	protected double memoryLoad;

	protected double storageLoad;

	protected double bandwidthLoad;

	@Override
	public double getCpuLoad() {
		return cpuLoad;
	}

	public void setCpuLoad(double cpuLoad) {
		this.cpuLoad = cpuLoad;
	}

	@Override
	public double getMemoryLoad() {
		return memoryLoad;
	}

	public void setMemoryLoad(double memoryLoad) {
		this.memoryLoad = memoryLoad;
	}

	@Override
	public double getStorageLoad() {
		return storageLoad;
	}

	public void setStorageLoad(double storageLoad) {
		this.storageLoad = storageLoad;
	}

	@Override
	public double getBandwidthLoad() {
		return bandwidthLoad;
	}

	public void setBandwidthLoad(double bandwidthLoad) {
		this.bandwidthLoad = bandwidthLoad;
	}

	/**
	 * Allocates 4 doubles × 8 bytes = 32. Each offset advances by the count double2Bytes returns,
	 * while fromBytes steps by a fixed 8. The two agree only when every write reports 8 bytes,
	 * giving offsets 0, 8, 16 and 24.
	 */
	public byte[] toBytes() {
		byte[] data = new byte[8 * 4];
		int offset = 0;
		offset += BytesConvertor.double2Bytes(cpuLoad, data, offset);
		offset += BytesConvertor.double2Bytes(memoryLoad, data, offset);
		offset += BytesConvertor.double2Bytes(storageLoad, data, offset);
		offset += BytesConvertor.double2Bytes(bandwidthLoad, data, offset);
		return data;
	}

	/**
	 * Reads at offsets 0, 8, 16 and 24, so it expects at least 32 bytes laid out as toBytes writes
	 * them.
	 */
	public static GeneralGeeLoad fromBytes(byte[] data) {
		GeneralGeeLoad geeLoad = new GeneralGeeLoad();
		int offset = 0;
		geeLoad.setCpuLoad(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		geeLoad.setMemoryLoad(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		geeLoad.setStorageLoad(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		geeLoad.setBandwidthLoad(BytesConvertor.bytes2Double(data, offset));
		return geeLoad;
	}
}
