/*
 * Forwards debug, info, warn and error calls to a log4j logger named after HgLogger, looking that
 * class up once and caching it in loggerClass. The constructor also switches off logging under
 * org.apache.fontbox.
 */
package com.hg.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLoggerAdapter implements Logger2
{
	private Logger logger;

	public Log4jLoggerAdapter()
	{
		Class cls = loggerClass;
		if (cls == null)
		{
			try
			{
				cls = Class.forName("com.hg.util.HgLogger");
			}
			catch (ClassNotFoundException e)
			{
				NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
				throw err;
			}
			loggerClass = cls;
		}
		logger = Logger.getLogger(cls);
		Logger.getLogger("org.apache.fontbox").setLevel(Level.OFF);
	}
	
    public void debug(String message)
    {
    	logger.debug(message);
    }
    
    public void error(String message, Throwable t)
    {
    	// Picks the log4j overload by which argument is null, so a null message logs just the
    	// throwable.
    	if (message == null)
    	{
    		logger.error(t);
    	}
    	else if (t == null)
    	{
    		logger.error(message);
    	}
    	else
    	{
    		logger.error(message, t);
    	}
    }
    
    public void info(String message)
    {
    	logger.info(message);
    }
    
    public void warn(String message)
    {
    	logger.warn(message);
    }

	static Class loggerClass;

}
