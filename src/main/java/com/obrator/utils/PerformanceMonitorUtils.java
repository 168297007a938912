/*
 * Reports CPU and memory load through one shared instance, created eagerly, that holds the
 * platform's operating-system bean. JVM figures come from Runtime, and machine figures come from
 * the bean.
 */
package com.obrator.utils;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class PerformanceMonitorUtils {
    
    private static PerformanceMonitorUtils instance = new PerformanceMonitorUtils();  
    public static PerformanceMonitorUtils instance() { return instance; }
    
    private OperatingSystemMXBean monitor;
    private PerformanceMonitorUtils() {
        // The cast to the com.sun.management interface exposes the CPU load and physical memory
        // getters.
        this.monitor = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    }

    public double getSystemCpuUsage() {
        return this.monitor.getSystemCpuLoad();
    }

    /* JVM Monitor */
    public long getFreeMemorySize() {
        return Runtime.getRuntime().freeMemory();
    }
    public long getTotalMemorySize() {
        return Runtime.getRuntime().totalMemory();
    }
    public double getMemoryUsage() {
        // Gives the fraction of the currently allocated heap that is in use, not of the maximum
        // heap: 256 MB free of 1024 MB gives 0.75.
        return 1 - (double) getFreeMemorySize() / getTotalMemorySize();
    }
    
    /* Machine Monitor */
    public long getFreePhysicalMemorySize() {
        return this.monitor.getFreePhysicalMemorySize();
    }
    public long getTotalPhysicalMemorySize() {
        return this.monitor.getTotalPhysicalMemorySize();
    }
    public double getPhysicalMemoryUsage() {
        return 1 - (double) getFreePhysicalMemorySize() / getTotalPhysicalMemorySize();
    }
    
}
