/*
 * Forwards log calls to one static LogListener set by setLogger, and prints to standard output
 * when none is set.
 */
package app.cache2;

import app.log.LogListener;
import app.log.LogListener.LogLevel;

public class GlobalLogger
{
    /**
     * Null until setLogger. Each method checks it on every call, so a logger can be set or removed
     * at any time.
     */
    private static LogListener logger;


    public static synchronized void log(LogLevel level, String message)
    {
        if (logger !=null)
        {
            logger.logMessage(level, message);
        }
        else
        {
            System.out.println(message);
        }
    }


    public static synchronized void logWithCode(LogLevel level, String message, int code)
    {
        if (logger !=null)
        {
            logger.logCode(level, message, code);
        }
        else
        {
            System.out.println(message);
        }
    }


    public static synchronized void logError(LogLevel level, String origin, Exception ex, String message)
    {
        if (logger !=null)
        {
            logger.logException(level, origin, ex, message);
        }
        else
        {
            // Without a listener, the origin and level are dropped and only the message and
            // exception text are printed.
            System.out.println(message + " (" + ex.getMessage() + ")");
        }
    }


    public static synchronized void logErrorWithCode(LogLevel level, String origin, Exception ex, String message, int code)
    {
        if (logger !=null)
        {
            logger.logExceptionCode(level, origin, ex, message, code);
        }
        else
        {
            System.out.println(message + " (" + ex.getMessage() + ")");
        }
    }


    /**
     * Unlike the level-based methods, print is not synchronized and carries no level; Database
     * sends every logged statement and SQL error through it.
     */
    public static void print(String message)
    {
        if (logger !=null)
        {
            logger.logText(message);
        }
        else
        {
            System.out.println(message);
        }
    }


    public static void setLogger(LogListener newLogger)
    {
        logger = newLogger;
    }
}
