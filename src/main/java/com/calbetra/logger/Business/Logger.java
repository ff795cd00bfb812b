package com.calbetra.logger.Business;

import com.calbetra.logger.Model.LoggerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Logger Class for logging into file
 */
public class Logger {

    /**
     * The settings below are static, so restart and start change the values that every caller
     * shares.
     */
    private static volatile Logger instance;
    public enum LogLevel {Critical, Error, Warn, Info, Debug}
    private BlockingQueue<LogMessage> queue = new LinkedBlockingQueue<>();
    private BlockingQueue<LogMessage> tempQueue = new LinkedBlockingQueue<>();
    private Thread thread;
    private static String filePath;
    private static int maxLogSize;
    private static int writingInterval;
    private static LogLevel defaultLogLevel;

    /**
     * Private Constructor to avoid direct instantiation
     */
    private Logger() {    }

    /**
     * Function to create object of Logger as singleton
     *
     * @return instance
     */
    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    /**
     * Function to restart the logger using the preferences
     *
     * @param maxLogSize
     * @param logLevel
     * @param duration
     */
    public void restart(String filePath, int maxLogSize, int logLevel, int duration) {
        this.filePath = filePath;
        this.maxLogSize = maxLogSize;
        this.writingInterval = duration;

        // Levels 0 to 3 map to Critical, Error, Warn and Info. Any other value, including a
        // negative one, gives Debug.
        if (logLevel == 0) {
            this.defaultLogLevel = LogLevel.Critical;
        } else if (logLevel == 1) {
            this.defaultLogLevel = LogLevel.Error;
        } else if (logLevel == 2) {
            this.defaultLogLevel = LogLevel.Warn;
        } else if (logLevel == 3) {
            this.defaultLogLevel = LogLevel.Info;
        } else {
            this.defaultLogLevel = LogLevel.Debug;
        }
    }

    /**
     * Function to start the logger using the preferences
     */
    public void start(String filePath) {
        // Fixed defaults: a 10 MB size limit, a 2 second flush interval, and level 4 (Debug), so
        // every level passes the filter.
        this.maxLogSize = 10;
        this.filePath = filePath;
        this.writingInterval = 2;
        int logLevel = 4;

        if (logLevel == 0) {
            this.defaultLogLevel = LogLevel.Critical;
        } else if (logLevel == 1) {
            this.defaultLogLevel = LogLevel.Error;
        } else if (logLevel == 2) {
            this.defaultLogLevel = LogLevel.Warn;
        } else if (logLevel == 3) {
            this.defaultLogLevel = LogLevel.Info;
        } else {
            this.defaultLogLevel = LogLevel.Debug;
        }
    }

    /**
     * Function to write into log file
     *
     * @param logMessage
     * @param maxLogFileSize
     * @throws IOException
     */
    private static void writeToFile(LogMessage logMessage, int maxLogFileSize) throws IOException {

        if (logMessage != null) {
            File logFile = new File(filePath);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // The limit is given in megabytes. For example, 10 becomes 10 * 1024 * 1024 =
            // 10,485,760 bytes.
            long lengthInBytes = maxLogFileSize * 1024 * 1024;
            if (logFile.length() > lengthInBytes) {
                // Size is checked before the write, so one line can take the file past the limit.
                // The rollover below uses the paths held by LoggerConfig, not filePath.
                doExceededFileSizeWriting();
            }
            String messageToWrite = logMessage.getLogLevel().name() + ", " + logMessage.getClassName() + ", " +
                    logMessage.getFunctionName() + ", " + logMessage.getCreatedOn() + ", " +
                    logMessage.getMessage() + ", " + logMessage.getStackTrace() + "\r\n";
            FileOutputStream stream = new FileOutputStream(logFile, true);
            // getBytes() encodes with the platform default charset.
            try {
                stream.write(messageToWrite.getBytes());
            } finally {
                closeFile(stream);
            }
        }
    }

    /**
     * Function to close the file
     *
     * @param stream
     * @throws IOException
     */
    public static void closeFile(FileOutputStream stream) throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Function to rename the log file when size exceeds
     */
    private static void doExceededFileSizeWriting() {
        File logBackupFile = new File(LoggerConfig.getInstance().getLogTempFilePath());
        File logOriginalFile = new File(LoggerConfig.getInstance().getLogFilePath());
        // Only one backup is kept. The previous backup is deleted before the current log is
        // renamed onto its path.
        if (logBackupFile.exists()) {
            logBackupFile.delete();
        }
        if (logOriginalFile.exists()) {
            logOriginalFile.renameTo(logBackupFile);
        }
    }

    /**
     * Function to start the logger Thread for writing into file
     */
    public void startLoggerThread() {
        // The thread makes one pass: it sleeps, flushes and then ends. insertToLog starts a new
        // thread once this one has ended, and a message queued while this pass writes gets the next
        // pass, so messages are written in batches of one interval.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The interval is in seconds, so 2 means a 2000 ms sleep. An interrupt only
                    // cuts the sleep short, and the flush still runs.
                    Thread.sleep(writingInterval * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Pending messages are moved to tempQueue, so the file writes go through a
                // separate queue from the one callers add to. insertToLog queues under the same
                // lock, so no message arrives between the copy and the clear.
                synchronized (Logger.this) {
                    tempQueue.addAll(queue);
                    queue.clear();
                }
                for (LogMessage logMessage : tempQueue) {
                    try {
                        // Each message opens and closes the file on its own. If one write fails,
                        // the error is printed and the remaining messages are still written.
                        writeToFile(logMessage, maxLogSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                tempQueue.clear();
                synchronized (Logger.this) {
                    thread = null;
                    if (!queue.isEmpty()) {
                        startLoggerThread();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Function to write into log
     *
     * @param logLevel
     * @param className
     * @param functionName
     * @param message
     */
    public void write(LogLevel logLevel, String className, String functionName,
                      String message, StackTraceElement[] stackTrace) {
        insertToLog(logLevel, className, functionName, message, stackTrace);
    }

    /**
     * Function to write into log
     *
     * @param logLevel
     * @param className
     * @param functionName
     * @param message
     */
    public void write(LogLevel logLevel, String className, String functionName,
                      String message) {
        insertToLog(logLevel, className, functionName, message, null);
    }

    /**
     * Function to insert the details into queue.
     *
     * @param logLevel
     * @param className
     * @param functionName
     * @param message
     * @param stackTrace
     */
    private synchronized void insertToLog(LogLevel logLevel, String className, String functionName,
                             String message, StackTraceElement[] stackTrace) {
        // Null or empty messages are dropped. Nothing is logged until start or restart has set
        // defaultLogLevel. A message passes when its level comes no later than the default: with
        // Warn, Critical, Error and Warn are kept, and Info and Debug are dropped.
        if (message != null && !message.equals("") && defaultLogLevel != null
                && defaultLogLevel.compareTo(logLevel) >= 0) {
            // The writer thread is started lazily, on the first message that passes the filter.
            if (thread == null || !thread.isAlive()) {
                startLoggerThread();
            }
            LogMessage logMsg = new LogMessage();
            logMsg.setLogLevel(logLevel);
            logMsg.setClassName(className);
            // The timestamp is Date.toString() taken when the message is queued, not when it is
            // written.
            logMsg.setCreatedOn(new Date() + "");
            logMsg.setFunctionName(functionName);
            logMsg.setMessage(message);
            if (stackTrace != null) {
                // Frames are joined by Arrays.toString into one bracketed, comma-separated string
                // on a single line.
                logMsg.setStackTrace(Arrays.toString(stackTrace));
            }
            if (defaultLogLevel.compareTo(logLevel) >= 0) {
                try {
                    queue.put(logMsg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
