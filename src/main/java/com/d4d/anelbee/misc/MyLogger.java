/*
 * Lazily created singleton that sends each message both to an slf4j logger and to the Crashlytics
 * log with a level prefix. The public methods pass through log, which chooses the slf4j method
 * from the LogType. error also records the throwable as a non-fatal exception.
 */
package com.d4d.anelbee.misc;

import com.d4d.anelbee.enums.LogType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyLogger
{
    private static MyLogger m_instance = null;
    private static Logger mLogger;

    private MyLogger()
    {}

    public static MyLogger Instance()
    {
        if(m_instance == null)
        {
            m_instance = new MyLogger();
            // The static slf4j logger is created with the first instance, so it exists whenever an
            // instance method can run.
            mLogger = LoggerFactory.getLogger(MyLogger.class);;
        }
        return m_instance;
    }

    public void info(String msg)
    {
        log(LogType.LT_INFO, msg, null);
        FirebaseCrashlytics.getInstance().log("INFO: " + msg);
    }

    public void debug(String msg)
    {
        log(LogType.LT_DEBUG, msg, null);
        FirebaseCrashlytics.getInstance().log("DEBUG: " + msg);
    }

    public void error(String msg, Throwable error)
    {
        log(LogType.LT_ERROR, msg, error);
        FirebaseCrashlytics.getInstance().log("ERROR: " + msg);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    private void log(LogType type, String msg, Throwable error)
    {
        if(type == LogType.LT_INFO)
            mLogger.info(msg);
        else if(type == LogType.LT_DEBUG)
            mLogger.debug(msg);
        else if(type == LogType.LT_ERROR)
            mLogger.error(msg, error);
    }

    public File getLogFile()
    {
        // The directory string and file name are joined with no separator added. The context comes
        // from MyApplication, so this needs that class's onCreate to have run first.
        return new File(Utils.getAppDir(MyApplication.getContext()) + Constants.LOG_FILE_NAME);
    }
}
