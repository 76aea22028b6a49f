/*
 * Callback contract for log output: messages, exceptions and numeric codes, each tagged with a
 * severity from debug to fatal, plus untagged text.
 */
package app.log;

import java.util.EventListener;

public interface LogListener extends EventListener {

    public enum LogLevel{
    	debug,
    	info,
    	warn,
    	erreur,
    	fatal
    }
    
    void logException(LogLevel levelmsg, String levellib, Exception e, String message);
    void logExceptionCode(LogLevel levelmsg, String levellib, Exception e, String message, int code); 
    void logMessage(LogLevel niveau, String message);
    void logCode(LogLevel niveau, String message, int code);
    void logText(String texte);
}
