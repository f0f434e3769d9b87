package com.ibm.kc.iehs;

/**
 * One hit of {@link SearchHits}: the topic's href (relative to the book), label, score and summary.
 */
public class Hit {

    private String href;
    private String label;
    private float score;
    private String summary;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
