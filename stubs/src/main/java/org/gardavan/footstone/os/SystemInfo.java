/*
 * Stand-in for the outside library org.gardavan.footstone, which is not available here.
 */
package org.gardavan.footstone.os;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;

/**
 * This machine's cores, memory, disks and network counters, handing on to OSHI. Shares are used
 * percentages from 0 to 100.
 */
public class SystemInfo {
    protected oshi.SystemInfo oshi = new oshi.SystemInfo();

    protected CentralProcessor processor = oshi.getHardware().getProcessor();

    protected long[] lastTicks = processor.getSystemCpuLoadTicks();

    /**
     * Logical processors.
     */
    public int getTotalCores() {
        return processor.getLogicalProcessorCount();
    }

    /**
     * Total memory in KB.
     */
    public int getMemTotal() {
        return (int) (oshi.getHardware().getMemory().getTotal() >> 10);
    }

    public DiskInfo getDiskInfo() {
        long total = 0;
        long usable = 0;
        for (OSFileStore fileStore : oshi.getOperatingSystem().getFileSystem().getFileStores()) {
            total += fileStore.getTotalSpace();
            usable += fileStore.getUsableSpace();
        }
        return new DiskInfo(total, usable);
    }

    /**
     * CPU use since the previous call, or since this object was made.
     */
    public synchronized double getCpuPerc() {
        double load = processor.getSystemCpuLoadBetweenTicks(lastTicks);
        lastTicks = processor.getSystemCpuLoadTicks();
        return load * 100;
    }

    public double getMemPerc() {
        GlobalMemory memory = oshi.getHardware().getMemory();
        return (memory.getTotal() - memory.getAvailable()) * 100.0 / memory.getTotal();
    }

    public double getDiskPerc() {
        DiskInfo diskInfo = getDiskInfo();
        if (diskInfo.getTotal() == 0) {
            return 0;
        }
        return (diskInfo.getTotal() - diskInfo.getUsable()) * 100.0 / diskInfo.getTotal();
    }

    /**
     * Bytes received so far by the interface that holds the address, 0 where none does.
     */
    public long getNetIORec(String ip) {
        NetworkIF networkIF = findNetworkIF(ip);
        return networkIF == null ? 0 : networkIF.getBytesRecv();
    }

    /**
     * Bytes sent so far by the interface that holds the address, 0 where none does.
     */
    public long getNetIOSend(String ip) {
        NetworkIF networkIF = findNetworkIF(ip);
        return networkIF == null ? 0 : networkIF.getBytesSent();
    }

    protected NetworkIF findNetworkIF(String ip) {
        for (NetworkIF networkIF : oshi.getHardware().getNetworkIFs(true)) {
            for (String address : networkIF.getIPv4addr()) {
                if (address.equals(ip)) {
                    return networkIF;
                }
            }
            for (String address : networkIF.getIPv6addr()) {
                if (address.equals(ip)) {
                    return networkIF;
                }
            }
        }
        return null;
    }
}
