/*
 * One document of the collection: its id, its short title and two flags, defaulting to 0, an empty
 * string or false when a key is missing.
 */
package com.lorsavia.webreader.view.data.response;

import org.json.JSONObject;

public class DocumentMetadata {

    private final int documentId;
    private final String shortTitle;
    private final boolean singleIssueOnly;
    private final boolean access;

    public DocumentMetadata(JSONObject json) {
        documentId = json.optInt("documentId");
        shortTitle = json.optString("shortTitle");
        singleIssueOnly = json.optBoolean("singleIssueOnly");
        // A document without the access key counts as not accessible.
        access = json.optBoolean("access");
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public boolean isSingleIssueOnly() {
        return singleIssueOnly;
    }

    public boolean hasAccess() {
        return access;
    }
}
