package com.hg.util;

/**
 * A value that expires once the given timeout has passed since the last reset.
 */
public class ExpiringValue
{
	public Object value;
	public long timeout;
	private long startTime;
	
	public ExpiringValue(Object value)
	{
		this(value, 30 * 60 * 1000);
	}
	
	public ExpiringValue(Object value, long timeout)
	{
		this.value = value;
		this.timeout = timeout;
		reset();
	}

	public void reset()
	{
		startTime = System.currentTimeMillis();
	}
	
	public boolean isExpired()
	{
		if ((System.currentTimeMillis() - startTime) > timeout)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void onExpire()
	{
		
	}
}
