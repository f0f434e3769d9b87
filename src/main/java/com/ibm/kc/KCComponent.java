package com.ibm.kc;

/**
 * Common interface for components in KC
 * 
 */
public interface KCComponent {

	/**
	 * Return the component name
	 * 
	 * @return component name
	 */
	public String getName();
	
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
