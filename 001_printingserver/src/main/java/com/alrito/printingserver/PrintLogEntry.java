/*
 * Records one print attempt: which entity was printed, the URL the request came from, and whether
 * it printed; it renders as a log line.
 */
package com.alrito.printingserver;

public class PrintLogEntry {
    private String entityType;
    private String entityCode;
    private String entityId;
    private String fromUrl;
    private boolean success;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * entityCode has no getter; only toString reads it.
     */
    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFromUrl() {
        return fromUrl;
    }

    public void setFromUrl(String fromUrl) {
        this.fromUrl = fromUrl;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // For type "Invoice", code "INV-7", id "42" and no success this gives "Invoice INV-7 (42)
        // failed to print"; fields never set show as "null".
        return entityType + " " + entityCode + " (" + entityId + ") " + (success ? "printed" : "failed to print");
    }
}
