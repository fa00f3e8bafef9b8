package com.talvovik.SGLogger;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The caller's logger, handed to MySQLWrapper with SetLoggerObject. Writes through
 * java.util.logging under the given name.
 */
public class SGLogger
{
	private final Logger m_oLogger;

	public SGLogger(String a_strName)
	{
		// Instances created with the same name share one java.util.logging logger.
		m_oLogger = Logger.getLogger(a_strName);
	}

	public void info(String a_strMessage)
	{
		m_oLogger.info(a_strMessage);
	}

	public void warn(String a_strMessage)
	{
		m_oLogger.warning(a_strMessage);
	}

	public void warn(String a_strMessage, Throwable a_oThrowable)
	{
		m_oLogger.log(Level.WARNING, a_strMessage, a_oThrowable);
	}

	// Callers pass strings and also stack trace arrays; an array is written element by element.
	public void error(Object a_oMessage)
	{
		// A null message is logged as the text "null" and does not throw.
		m_oLogger.severe(a_oMessage instanceof Object[] ? Arrays.toString((Object[]) a_oMessage) : String.valueOf(a_oMessage));
	}

	public void error(String a_strMessage, Throwable a_oThrowable)
	{
		m_oLogger.log(Level.SEVERE, a_strMessage, a_oThrowable);
	}

	public void error(String a_strMessage, Object[] a_oParams)
	{
		// The parameters are joined into the text and are not handed to java.util.logging as
		// format parameters.
		m_oLogger.log(Level.SEVERE, a_strMessage + " " + Arrays.toString(a_oParams));
	}
}
