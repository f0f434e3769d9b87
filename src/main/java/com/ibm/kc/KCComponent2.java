package com.ibm.kc;

/**
 * Extension of the KCComponent interface which allows the component to notify KC when it's completed
 * initialization 
 * 
 */
public interface KCComponent2 extends KCComponent {

    /**
     * Notify KC that the component is fully initialized
     * 
     * @throws Exception
     *             If failed to complete initialzation
     */
    public void ready() throws Exception;
    
}
