/*
 * Logging contract with debug, info and warn messages, plus error with a throwable.
 */
package com.hg.util;

/**
 * 日志接口类
 */
public interface Logger2 {
	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message, Throwable ex);
}
