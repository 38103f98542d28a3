/*
 * Static helpers that read the access and purchase flags from the metadata objects.
 */
package com.lorsavia.android.FinancialPlanning.auth;

import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

public class AccessChecker {

    public static boolean isSingleIssueOnly(DocumentMetadata doc) {
        return doc.isSingleIssueOnly();
    }

    public static boolean hasAccess(DocumentMetadata doc) {
        return doc.hasAccess();
    }

    /**
     * true asks the single-issue flag and false the subscription flag, so (cmd, false) returns
     * cmd.isInAppSubscription().
     */
    public static boolean canPurchaseInApp(CollectionMetadata cmd, boolean singleIssue) {
        return singleIssue ? cmd.isInAppSingleIssue() : cmd.isInAppSubscription();
    }
}
