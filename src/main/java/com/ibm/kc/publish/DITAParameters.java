/*
 * Names of the stylesheet parameters that HtmlTransformer sets on its DITA-to-HTML transformer.
 */
package com.ibm.kc.publish;

interface DITAParameters {
    static final String CSS = "CSS";
    static final String CSSPATH = "CSSPATH";
    static final String GENERATE_TASK_LABELS = "GENERATE-TASK-LABELS";
    static final String FILEREF = "FILEREF";
    static final String COMMONIMAGEPATH = "COMMONIMAGEPATH";
}
