/*
 * Routes log messages to a FileLogger that writes the "general" log, and echoes each message to
 * registered listeners. initialize creates the single instance that the static helpers use, so it
 * must run before any of them. At construction, per-category enable flags are read from an XML
 * properties file and handed to the writer; they are indexed in the same order as LogManager's
 * category names. applyModuleFilter later switches between those flags and all-enabled. Every
 * write path ends in logCode.
 */
package fr.evvolia.king;

import android.content.Context;

import app.activity.LogManager;

import app.cache2.FileLogger;

import app.config.AppConfig;

import app.log.LogListener;

import app.log.LogListener.LogLevel;

import app.text.ListenerRegistry;

import java.io.FileInputStream;
import java.util.EventListener;
import java.util.Properties;

public class AppLogger implements app.log.LogListener {
	/**
	 * Listener type stored in the ListenerRegistry. It is separate from app.log.LogListener, which
	 * the class implements under its qualified name.
	 */
	public interface LogListener extends EventListener {
		public void onLog(String moduleTag, String log, int codeLog);
	}

	private Context context;
	private final FileLogger logWriter;
	private final ListenerRegistry listeners = new ListenerRegistry();
	/**
	 * Static and built when the class loads, so AppConfig.confDirectory must already hold its
	 * final value by then.
	 */
	public static String logConfigPath = AppConfig.confDirectory + "log.properties.xml";
	boolean[] enabledModules;

	public AppLogger(Context ctx) {
		context = ctx;
		enabledModules = loadEnabledModules();
		logWriter = FileLogger.create(ctx, "general", AppConfig.logsDirectory, enabledModules);
		logWriter.setMaxBackups(20);
	}
	
	private boolean[] defaultEnabledModules() {
		int nbMod = LogManager.getInstance().getCategoryNames().length;
		boolean[] res = new boolean[nbMod];
		for(int i=0;i<nbMod;++i) {
			res[i] = true;
		}
		return res;
	}
	
	public static AppLogger getInstance() {
		return instance;
	}

	/**
	 * A category is enabled only if its property equals "oui" in any case, and index 0 is always
	 * enabled. Example: categories [a, b, c] with b=OUI in the file give [true, true, false]. If
	 * the file is missing or unreadable, the exception is printed and only index 0 stays enabled.
	 */
	private static boolean[] loadEnabledModules() {
		String[] modNames = LogManager.getInstance().getCategoryNames();
		boolean[] res = new boolean[modNames.length];
		Properties p = new Properties();
		try {
			FileInputStream file = new FileInputStream(logConfigPath);
			p.loadFromXML(file);
			file.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		int i = 0;
		for(String modName : modNames) {
			String prop = p.getProperty(modName);
			res[i] = (prop != null && prop.equalsIgnoreCase("oui")) || i == 0;
			++i;
		}
		return res;
	}

	public static void initialize(Context context) {
		instance = new AppLogger(context);
	}

	private static AppLogger instance;

	/**
	 * instance is null until initialize runs. The message is written at info level.
	 */
	public static synchronized void logInfo(LogLevel fatal, String text) {
		instance.logMessage(LogLevel.info, text);
	}
	
	public static synchronized void logInfoCode(LogLevel fatal, String text, int code) {
		instance.logCode(LogLevel.info, text, code);
	}

	public static synchronized void logExceptionInfo(LogLevel erreur, String texte, Exception e, String classe) {
		instance.logException(LogLevel.info, texte, e, classe);
	}

	public static synchronized void logExceptionInfoCode(LogLevel erreur, String texte, Exception e, String classe, int code) {
		instance.logExceptionCode(LogLevel.info, texte, e, classe, code);
	}

	@Override
	public void logException(LogLevel erreur, String msg, Exception e, String classe) {
		logExceptionCode(erreur, classe, e, msg, 0);
	}

	@Override
	public synchronized void logExceptionCode(LogLevel erreur, String msg, Exception e, String classe, int module) {
		logCode(erreur, msg + " -> " + "(" + e.getClass().getName() + ") " + e.getMessage() + " -> " + classe, module);
		e.printStackTrace();
	}

	@Override
	public void logMessage(LogLevel fatal, String message) {
		logCode(fatal, message, 0);
	}
	
	@Override
	public void logCode(LogLevel fatal, String message, int i) {
		// File writes are serialised on the writer itself. A level outside this switch writes
		// nothing, but listeners are still called.
		synchronized(logWriter) {
			switch(fatal) {
				case debug:
					logWriter.debug(message, i);
					break;
				case info:
					logWriter.info(message, i);
					break;
				case warn:
					logWriter.warn(message, i);
					break;
				case erreur:
					logWriter.error(message, i);
					break;
				case fatal:
					logWriter.fatal(message, i);
					break;
			}
		}
		// Listeners are called after the lock is released. Each one gets the writer's tag, the
		// message and the code.
		LogListener[] lor = getListeners();
		for(LogListener lc : lor) {
			lc.onLog(logWriter.getTag(), message, i);
		}
	}

	public void addListener(LogListener listener) {
		listeners.add(LogListener.class, listener);
	}

	protected LogListener[] getListeners() {
		return listeners.getListeners(LogListener.class);
	}

	public synchronized void logInfoMessage(String message, int i) {
		logCode(LogLevel.info, message, i);
	}

	public void removeListener(LogListener listener) {
		listeners.remove(LogListener.class, listener);
	}
	
	/**
	 * true enables every category LogManager knows about; false restores the flags loaded from the
	 * file at construction.
	 */
	public void applyModuleFilter(boolean all) {
		if(logWriter != null) {
			if(all) {
				logWriter.setEnabledTags(defaultEnabledModules());
			} else {
				logWriter.setEnabledTags(enabledModules);
			}
		}
	}

	@Override
	public void logText(String texte) {
		logInfoMessage(texte, 7);
	}
}
