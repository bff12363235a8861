// Stand-in for the app's Android slf4j backend (not served by the project's registries): an slf4j 2
// provider that appends each line MyLogger logs (time, level, message; for an error the
// throwable's stack trace) to the file MyLogger.getLogFile() names, opening it for each write.
package com.d4d.anelbee.stub.slf4j;

import android.content.Context;
import android.os.Environment;

import com.d4d.anelbee.misc.Constants;
import com.d4d.anelbee.misc.MyApplication;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFileProvider implements SLF4JServiceProvider {

    private final LogFileLogger logger = new LogFileLogger();
    private final IMarkerFactory markers = new BasicMarkerFactory();
    private final MDCAdapter mdc = new NOPMDCAdapter();

    @Override
    public ILoggerFactory getLoggerFactory() {
        return name -> logger;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markers;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdc;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0";
    }

    @Override
    public void initialize() {
    }

    static class LogFileLogger extends LegacyAbstractLogger {

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected synchronized void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] arguments, Throwable throwable) {
            File file = logFile();
            if (file == null)
                return;
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + " " + msg);
                if (throwable != null)
                    throwable.printStackTrace(out);
            } catch (IOException e) {
                // the line is lost, as the app goes on without its log
            }
        }

        /** The directory Utils.getAppDir chooses, found without logging; null before the app starts. */
        private static File logFile() {
            Context ctx = MyApplication.getContext();
            if (ctx == null)
                return null;
            File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
            return new File((dir == null ? "" : dir.getAbsolutePath()) + "/" + Constants.LOG_FILE_NAME);
        }

        @Override
        public boolean isTraceEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
