package com.zalrebex.zangi.core.services;

/** A service that can be stopped. */
public interface BaseService {

	boolean stop();

	boolean isRunning();
}
