/*
 * Pairs a message key with optional substitution parameters for later lookup. With the
 * one-argument constructor the parameters stay null, and the getter returns the same array that
 * was passed in, not a copy.
 */
package com.ibm.kc;

/**
 * This class represents a message key with optional substitution
 * parameters
 * 
 */
public class TranslatedMessage {

    private String messageKey;

    private Object[] substitutionParameters;

    public TranslatedMessage(String messageKey) {
        super();
        this.messageKey = messageKey;
    }

    public TranslatedMessage(String messageKey, Object[] substitutionParameters) {
        super();
        this.messageKey = messageKey;
        this.substitutionParameters = substitutionParameters;
    }

    public String getMessageKey() {
        return this.messageKey;
    }

    public Object[] getSubstitutionParameters() {
        return this.substitutionParameters;
    }

}
