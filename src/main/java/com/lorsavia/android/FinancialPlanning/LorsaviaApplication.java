/*
 * Process-wide state that the screens share through getApplication(). The login fields (email,
 * subscriber id and logged-in flag) are read from the private "login" preferences when the process
 * starts and are written back only when saveLogin is called, so the setters alone change nothing
 * on disk. The collection, its documents, the current and previous document and the screen to
 * return to live only in memory and start empty in each new process.
 */
package com.lorsavia.android.FinancialPlanning;

import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

public class LorsaviaApplication extends Application {

    /**
     * Preferences file name; onCreate and saveLogin must use the same name, and the tests read the
     * saved subscriber id from this file.
     */
    private static final String PREFS = "login";

    private String email;
    private String subscriberId;
    private boolean loggedIn;
    private boolean authenticated;
    private CollectionMetadata collection;
    private List<DocumentMetadata> documents;
    private DocumentMetadata document;
    private DocumentMetadata previousDocument;
    private int currentPage;
    private int previousPage;
    /**
     * The library sets this to itself before it opens the purchase screen; it holds a live
     * Activity reference.
     */
    private Activity returnActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Missing keys give a null email and subscriber id and a false flag, so a fresh install
        // starts logged out.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        email = prefs.getString("email", null);
        subscriberId = prefs.getString("subscriberId", null);
        loggedIn = prefs.getBoolean("loggedIn", false);
    }

    /**
     * Writes the three login fields as they are now; apply() updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    public void saveLogin() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("email", email)
                .putString("subscriberId", subscriberId)
                .putBoolean("loggedIn", loggedIn)
                .apply();
    }

    /**
     * Compares without regard to case, with the constant first so a null manufacturer gives false;
     * PurchaseManager uses this to choose the store.
     */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public CollectionMetadata getCollection() {
        return collection;
    }

    public void setCollection(CollectionMetadata collection) {
        this.collection = collection;
    }

    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentMetadata> documents) {
        this.documents = documents;
    }

    public DocumentMetadata getDocument() {
        return document;
    }

    public void setDocument(DocumentMetadata document) {
        this.document = document;
    }

    public DocumentMetadata getPreviousDocument() {
        return previousDocument;
    }

    public void setPreviousDocument(DocumentMetadata previousDocument) {
        this.previousDocument = previousDocument;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPreviousPage() {
        return previousPage;
    }

    public Activity getReturnActivity() {
        return returnActivity;
    }

    public void setReturnActivity(Activity returnActivity) {
        this.returnActivity = returnActivity;
    }
}
