/*
 * Collects application metrics in one process-wide Codahale MetricRegistry and reports them on a
 * schedule. The static holder creates the registry lazily and only once, so every Metrics instance
 * and every caller of the static getMetricRegistry share the same counters, meters, timers and
 * histograms. The instance fields only configure reporting, so they must be set before
 * afterPropertiesSet runs. That method starts an SLF4J reporter and, when enabled, console and JMX
 * reporters. The recording methods look a metric up by name, creating it on first use, and then
 * update it.
 */
package com.autonavi.socolframework.redis.mq.metric;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;

public class Metrics {
	/**
	 * The JVM initialises this nested class on the first call to getMetricRegistry, which makes
	 * creating the registry lazy and thread-safe without explicit locking.
	 */
	private static final class MetricRegistryHolder {
		static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();
	}
	
    // 输出信息的 logger name
    private String reportLoggerName 	= "";
    // 输出信息的时间间隔, 秒数
    private int reportInterval 			= 30;
    // 是否启用 JMXReporter
    private boolean enableJmxReporter 	= false;
    // 是否输出到console
    private boolean outputToConsole 	= false;

    /**
     * 在spring初始化bean后执行该方法
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        Slf4jReporter slf4jReporter =	Slf4jReporter.forRegistry(getMetricRegistry())
        										.outputTo(LoggerFactory.getLogger(reportLoggerName))
        										.build();
        // reportInterval is both the initial delay and the period, so a value of 30 gives a first
        // report after 30 seconds and then one every 30 seconds.
        slf4jReporter.start(reportInterval, TimeUnit.SECONDS);

        if (outputToConsole) {
        	ConsoleReporter consoleReporter =	ConsoleReporter.forRegistry(getMetricRegistry())
     														.build();
        	consoleReporter.start(reportInterval, TimeUnit.SECONDS);
        }

        // The JMX reporter takes no interval: it exposes each metric as an MBean whose value is
        // read when queried.
        if (enableJmxReporter) {
        	JmxReporter jmxReporter = JmxReporter.forRegistry(getMetricRegistry()).build();
        	jmxReporter.start();
        }
    }

    /**
     * 获取全局 metric registry
     */
    public static MetricRegistry getMetricRegistry() {
        return MetricRegistryHolder.METRIC_REGISTRY;
    }

    // ------------------- Histogram -----------------------------------------------------
    public void histogram(String name, long value) {
        // MetricRegistry returns the existing metric for a name or registers a new one; using a
        // name already taken by a metric of another type makes the registry throw
        // IllegalArgumentException.
        getMetricRegistry().histogram(name).update(value);
    }

    // ------------------- Timer -----------------------------------------------------
    public void timer(String name, long duration) {
        // The two-argument form treats the duration as milliseconds, so timer("q.send", 15)
        // records 15 ms.
        timer(name, duration, TimeUnit.MILLISECONDS);
    }

    public void timer(String name, long duration, TimeUnit unit) {
        getMetricRegistry().timer(name).update(duration, unit);
    }

    // ------------------- Meter -----------------------------------------------------
    public void meter(String name) {
        // Shortcut for a single event: it marks the meter once, adding 1 to its count and feeding
        // its rate averages.
        meter(name, 1L);
    }

    public void meter(String name, long n) {
        getMetricRegistry().meter(name).mark(n);
    }

    // ------------------- Counter -----------------------------------------------------
    public void counter(String name) {
        counter(name, 1L);
    }

    public void counter(String name, long n) {
        // Counter.inc adds n as given, so a negative n lowers the count.
        getMetricRegistry().counter(name).inc(n);
    }

    // ----------------- getter and setter methods -----------------------------------------

    public String getReportLoggerName() {
        return reportLoggerName;
    }

    public int getReportInterval() {
        return reportInterval;
    }

    public boolean isEnableJmxReporter() {
        return enableJmxReporter;
    }

    public boolean isOutputToConsole() {
        return outputToConsole;
    }

    public void setReportLoggerName(String reportLoggerName) {
        this.reportLoggerName = reportLoggerName;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    public void setEnableJmxReporter(boolean enableJmxReporter) {
        this.enableJmxReporter = enableJmxReporter;
    }

    public void setOutputToConsole(boolean outputToConsole) {
        this.outputToConsole = outputToConsole;
    }
}
