package com.ibm.kc;

/**
 * LifeCycle specifies the start and stop methods for a life cycle of an object
 * 
 */
public interface LifeCycle {
	
	/**
	 * Start the component
	 * 
	 * @throws Exception
	 *             If failed to start the component
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the component
	 * 
	 * @throws Exception
	 *             If failed to stop the component
	 */
	public void stop() throws Exception;
	
}
