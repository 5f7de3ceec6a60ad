/*
 * Sends app log messages both to Android logcat and through SLF4J, and sets up logback to write
 * them to a rolling file on external storage as well as to logcat. The d and e helpers take a tag
 * that serves as both the logcat tag and the SLF4J logger name. Each configure method resets the
 * shared logger context, builds a file encoder, a rolling file appender and a logcat appender, and
 * attaches both appenders to the root logger. The two methods differ only in the file pattern and
 * the rule that decides when the file rolls over.
 */
package net.ralsatia.android.calldirection.logging;

import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import org.slf4j.LoggerFactory;

public class Logging {
    /**
     * In the patterns, %i is replaced by the archive index and %d{yyyy-MM-dd} by the day, so
     * archives sit beside the active file with names such as CallDirection.2.log.
     */
    public static final String logFileName = "CallDirection.log";
    public static final String logFilePattern = "CallDirection.%i.log";
    public static final String logFileTimeBasedPattern = "CallDirection.%d{yyyy-MM-dd}.log";
    /**
     * These paths are fixed when the class loads, from the external storage directory at that
     * moment.
     */
    public static String logFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + logFileName;
    public static String logFilePatternPath = Environment.getExternalStorageDirectory().getPath() + "/" + logFilePattern;
    public static String logFileTimeBasedPatternPath = Environment.getExternalStorageDirectory().getPath() + "/" + logFileTimeBasedPattern;
    /**
     * Within this class the tag is used only by the static block below; d and e log under whatever
     * tag their callers pass.
     */
    public static final String TAG = "CallDir";

    static {
        Log.i(TAG, "LogBack log file path is " + logFilePath);
    }

    /**
     * Each message reaches logcat directly through Log and also through the SLF4J logger named by
     * tag. After either configure method runs, that logger passes the message on to the root
     * logger's file and logcat appenders.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        LoggerFactory.getLogger(tag).debug(msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        LoggerFactory.getLogger(tag).error(msg, throwable);
    }

    public static void configureLogbackFixedWindow() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset() drops appenders from any earlier configuration, so calling either method again
        // does not duplicate output.
        context.reset();
        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(context);
        // %logger{36} prints the logger name, which for calls through d and e is the caller's tag,
        // abbreviated only if it is longer than 36 characters.
        fileEncoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        fileEncoder.start();
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(context);
        rollingFileAppender.setFile(logFilePath);
        rollingFileAppender.setEncoder(fileEncoder);
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        // Index window 1 to 4 allows at most four archives, CallDirection.1.log to
        // CallDirection.4.log, beside the active file. The oldest archive is discarded on
        // rollover.
        rollingPolicy.setMinIndex(1);
        // On rollover CallDirection.4.log is deleted, 3 becomes 4, 2 becomes 3 and 1 becomes 2,
        // and the active file is renamed to CallDirection.1.log before a fresh one is opened.
        rollingPolicy.setMaxIndex(4);
        rollingPolicy.setFileNamePattern(logFilePatternPath);
        rollingPolicy.setContext(context);
        // setParent ties the policy to the appender whose active file it renames, and it is linked
        // here before start() is called below.
        rollingPolicy.setParent(rollingFileAppender);
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        SizeBasedTriggeringPolicy policy = new SizeBasedTriggeringPolicy();
        // The active file rolls over once it exceeds 1KB.
        policy.setMaxFileSize(FileSize.valueOf("1KB"));
        policy.setContext(context);
        rollingFileAppender.setTriggeringPolicy(policy);
        // logback-android 2 starts the appender only once its policies run
        policy.start();
        rollingPolicy.start();
        rollingFileAppender.start();
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();
        // "ROOT" is logback's root logger name, so every logger inherits both appenders.
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        root.addAppender(rollingFileAppender);
        root.addAppender(logcatAppender);
    }

    public static void configureLogbackTimeBased() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(context);
        // This pattern adds the full date and caller data: %class{0} prints the class name without
        // its package, %M the method and %L the line number.
        fileEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %class{0}.%M %L - %msg%n");
        fileEncoder.start();
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(context);
        rollingFileAppender.setFile(logFilePath);
        rollingFileAppender.setEncoder(fileEncoder);
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // The %d{yyyy-MM-dd} pattern rolls daily, and maxHistory 4 keeps four periods of archives.
        rollingPolicy.setMaxHistory(4);
        rollingPolicy.setFileNamePattern(logFileTimeBasedPatternPath);
        rollingPolicy.setContext(context);
        rollingPolicy.setParent(rollingFileAppender);
        // No triggering policy is set here because TimeBasedRollingPolicy also acts as one, and
        // the appender uses it when none is given.
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingPolicy.start();
        rollingFileAppender.start();
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        // Logcat output carries only the thread and the message, since logcat itself records the
        // time, level and tag.
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();
        // Because reset() ran first, the root logger ends up holding just these two appenders.
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        root.addAppender(rollingFileAppender);
        root.addAppender(logcatAppender);
    }
}
