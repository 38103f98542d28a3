/*
 * Presents the screen where a reader logs in by email, buys a single issue or a subscription, or
 * restores purchases. Which of these it shows depends on whether the launching intent set the
 * account extra. onCreate wires the buttons and, when isAmazon() is false, connects the shared
 * PurchaseManager with a BillingObserver; when it is true, onStart registers an
 * AmazonPurchaseObserver and onResume requests the store user id. Service results arrive in
 * didFinishServiceOperation, which routes by request id to the subscriber or collection handlers.
 * The flags purchasePending, finishWhenDone and replicaOpened carry state between these callbacks,
 * while setLoading toggles the indicator as requests start and end.
 */
package com.lorsavia.android.FinancialPlanning.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.FinancialPlanning.R;
import com.lorsavia.android.FinancialPlanning.LorsaviaApplication;
import com.lorsavia.android.FinancialPlanning.auth.AccessChecker;
import com.lorsavia.android.FinancialPlanning.util.Logger;
import com.lorsavia.android.FinancialPlanning.util.Metrics;
import com.lorsavia.android.FinancialPlanning.util.Strings;
import com.lorsavia.android.FinancialPlanning.auth.LoginActivity;
import com.lorsavia.android.FinancialPlanning.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.FinancialPlanning.ecommerce.BillingObserver;
import com.lorsavia.android.FinancialPlanning.ecommerce.ObserverUtil;
import com.lorsavia.android.FinancialPlanning.ecommerce.PurchaseListener;
import com.lorsavia.android.FinancialPlanning.ecommerce.PurchaseManager;
import com.lorsavia.android.FinancialPlanning.service.api.requests.LoginRequest;
import com.lorsavia.android.FinancialPlanning.service.api.requests.SubscriberRequest;
import com.lorsavia.android.FinancialPlanning.service.ServiceCallback;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class InAppPurchaseActivity extends LoginActivity implements ServiceCallback {

	/**
	 * Intent extra key. A true boolean under it switches onCreate to the account variant (restore
	 * and create account). A missing key reads as false and gives the purchase variant.
	 */
	public static final String EXTRA_ACCOUNT = "account";
	
    private static final String TAG = "InAppPurchaseActivity";

    /**
     * Set by loadSubscriptionStatus so that a later collection response that grants access closes
     * this screen once its navigation is done.
     */
    boolean finishWhenDone = false;
    /**
     * Set to true only by a valid login submission and cleared by a failed service call or by the
     * end of handleCollectionResponse; the buy and subscribe clicks also reset it. While it is
     * true and an email is stored, a collection response shows the login toast and navigates.
     */
    boolean purchasePending = false;
    /**
     * Keeps the isAmazon() branch of handleCollectionResponse from opening the document more than
     * once per activity instance when several collection responses arrive.
     */
    boolean replicaOpened = false;
    /**
     * Recorded in onCreate from whether the layout has a buy button, and read by onStart to choose
     * which screen metric to track. The account branch never assigns it, so it stays false there.
     */
    boolean hasBuyButton;
    /**
     * Address from the last login attempt that passed the field read; the login-failed dialog
     * formats it into its message.
     */
    private String email;

    EditText emailField;

    /**
     * Created near the end of onCreate, after the click listeners; those listeners read it only
     * when clicked, by which time it is assigned.
     */
    private Handler handler;    
    /**
     * Passed to every purchaseManager.connect call; the only assignment is the BillingObserver
     * created in onCreate when isAmazon() is false.
     */
    private PurchaseListener purchaseListener;
    /**
     * Created on the first onStart where isAmazon() is true and reused on later starts, so the
     * same instance is registered again each time.
     */
    private AmazonPurchaseObserver amazonObserver;

    private enum PurchaseMode {
        MANAGED, UNMANAGED, SUBSCRIPTION
    }

    /**
     * Steps run in a fixed order: read the account extra, inflate the layout, wire the email field
     * and login button, close if no collection is loaded, configure the account or purchase
     * variant, then create the handler, build the contact link and connect billing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        boolean accountScreen = false; 
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean(EXTRA_ACCOUNT)) {
                Logger.debug(TAG, "account screen");
                accountScreen = true;
            }
        }

        setContentView(R.layout.submgmt_buy);
        loadingMessageId = R.string.loading_wait_message;

        emailField = findViewById(R.id.username);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key event carrying Enter hides the keyboard and consumes the action. IME
                // actions delivered with a null event return false, so the default editor handling
                // still runs.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                } else {
                    return false;
                }
            }
        });
 
        // Prefills the field from the address saved by an earlier login call; an empty or missing
        // value leaves it blank.
        String initialEmail = app().getEmail();
		if (!Strings.isEmpty(initialEmail)) {
        	emailField.setText(initialEmail);
        }

        Button loginBtn = findViewById(R.id.login_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null login type submits a plain login; the account screen's create button
                // passes createAccount instead.
                login(null);
            }
        });

        CollectionMetadata collectionMetadata = app().getCollection();
        // The contact link further down is built from this metadata, so without it the activity
        // closes here and the handler and billing connection are never set up.
        if (collectionMetadata == null) {
        	finish();
        	return;
        }

        final DocumentMetadata doc = app().getDocument();
        if (accountScreen) {
        	View subscribeLayout = findViewById(R.id.submgmt_buy_layout);
        	if (subscribeLayout != null) {
        		subscribeLayout.setVisibility(View.GONE);
        	}
        	
        	View restoreLayout = findViewById(R.id.submgmt_restore_layout);
        	Button restoreButton = null;
        	if (restoreLayout != null) {
        		restoreButton = restoreLayout.findViewById(R.id.restore_button);
        	}
        	if (restoreButton != null) {
	            restoreButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
	                    Logger.debug(TAG, "restoring");
	                    // The progress dialog is shown before the restore starts.
	                    // hideRestoreDialog dismisses it, onPause also calls that, and its cancel
	                    // button closes the activity.
	                    showRestoreDialog();
	                    purchaseManager.connect(
	                    		purchaseListener, handler, 
	                    		activity, getBaseContext(), service).restorePurchases();
	                }
	            });       		
        	}

        	Button createAccountBtn = findViewById(R.id.create_account_button);
            if (createAccountBtn != null) {
            	    createAccountBtn.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Logger.debug(TAG, "creating account");
		                    login("createAccount");
		                }
		            });        	
            }
        } else {
	        Button createAccountBtn = findViewById(R.id.create_account_button);
	        if (createAccountBtn != null)
	        	createAccountBtn.setVisibility(View.GONE);

        	View restoreLayout = findViewById(R.id.submgmt_restore_layout);
        	if (restoreLayout != null) {
        		restoreLayout.setVisibility(View.GONE);
        	}

        	TextView midTitle = findViewById(R.id.short_title);
        	if (doc != null)
        		midTitle.setText(doc.getShortTitle());
        	
        	// The subscribe option is hidden only when there is a document, it is
        	// single-issue-only, and it has no subscription product id. For example, a
        	// single-issue-only document that still has a subscription id keeps a wired subscribe
        	// button.
        	if (doc != null && 
                AccessChecker.isSingleIssueOnly(doc) && 
                this.purchaseManager.getProductId(
		                doc, 
		                "subscription") == null) {
        		
	        	// hide the subscribe button
	            View subscribeLayout = findViewById(R.id.submgmt_subscribe_layout);
	            if (subscribeLayout != null)
	            	subscribeLayout.setVisibility(View.GONE);
	            
	            Button subscribeButton = findViewById(R.id.subscribe_button);
	            if (subscribeButton != null) {
	            	subscribeButton.setVisibility(View.GONE);
	            }
        	} else {
		        Button subscribeButton = findViewById(R.id.subscribe_button);
		        subscribeButton.setText(R.string.subscribe_button);
		        subscribeButton.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v) 
		            {            	
		            	purchasePending = false;
		            	Logger.debug(TAG, 
		            			"Requesting purchase for subscription");
		            	
		            	final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
		 
		            	// The sku comes from the doc captured when onCreate ran, looked up again
		            	// on every click.
		            	String sku = purchaseManager.getProductId(
		            			doc, "subscription");
		            	
		            	// When isAmazon() is true, a null sku is logged and no purchase starts.
		            	// Otherwise the sku goes to requestPurchase with the subs type over a
		            	// freshly connected manager.
		            	if (LorsaviaApplication.isAmazon()) {
			            	if (sku != null) {
	    	            		purchaseManager.initiateAmazonPurchase(sku);
	            			} else {
	            				Logger.warn(TAG, "not calling initiateAmazonPurchase: productId is null");
	            			}
		            	} else {
	            		purchaseManager.connect(
	            				purchaseListener, handler, 
	    	            		activity, getBaseContext(), service)
	            			.requestPurchase(sku, "subs", null);
		            	}
		            }
		        });
        	}

	        Button buyButton = findViewById(R.id.buy_button);
	        hasBuyButton = (buyButton != null);
	        if (buyButton != null) {
		        buyButton.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v) {
		            	purchasePending = false;
		            	
		            	Logger.debug(TAG, "Requesting purchase for single_issue");
		            	final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
		            	
		            	// Unlike the subscribe click, this looks up the application's current
		            	// document at click time rather than the captured doc, so a document
		            	// change after onCreate is picked up.
		            	String sku = purchaseManager.getProductId(
		            			app().getDocument(), "single_issue");
		            	if (LorsaviaApplication.isAmazon()) {
    	            		purchaseManager.initiateAmazonPurchase(sku);
	            		} else {
			            	purchaseManager.connect(purchaseListener, handler, activity, 
			            			getBaseContext(), service).requestPurchase(sku, "inapp", null);
		            	}
		            }
		        });
	        }
        }

        Button previewButton = findViewById(R.id.preview_button);
        if (previewButton != null) {
        	previewButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                    openDocument(doc);
	            }
	        });
        }

    	loginBtn.setEnabled(true);
        
        configureViews();

        this.handler = new Handler();

        Logger.debug(TAG, "creating InAppPurchaseObserver ");

        // The text is rendered with Html.fromHtml, and LinkMovementMethod makes links inside it
        // respond to taps.
        String contactUsUrl = BrowserActivity.buildLink(collectionMetadata.getContactUs(), getString(R.string.contact_us));
        final String contactUsHtml = getString(R.string.questions) + " " + contactUsUrl;
        final TextView contactUsView = findViewById(R.id.contact_us_view);
        contactUsView.setMovementMethod(LinkMovementMethod.getInstance());
        contactUsView.setText(Html.fromHtml(contactUsHtml), TextView.BufferType.SPANNABLE);

        if (!LorsaviaApplication.isAmazon()) {
            // Any listener left from an earlier connect is unregistered before a new
            // BillingObserver replaces it. On a fresh instance purchaseListener is still null at
            // this point.
            ObserverUtil.unregister(purchaseListener);
	        purchaseListener = new BillingObserver(this, handler);
	        purchaseManager.connect(
            		purchaseListener, handler, 
            		this, getBaseContext(), service);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        
        // This will get the user ID from the Amazon storefront.
        if (LorsaviaApplication.isAmazon()) {
        	// Runs on every resume. Because onStart runs first, the observer that receives the
        	// response is already registered.
        	PurchasingManager.initiateGetUserIdRequest();        	
        }
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Tracked on each start, including returns from other screens, not only on creation.
    	if (hasBuyButton)
    		Metrics.trackPurchaseScreen();
    	else 
    		Metrics.trackAccountScreen();
    	    	
        if (LorsaviaApplication.isAmazon()) {
        	if (amazonObserver == null) 
        		amazonObserver = new AmazonPurchaseObserver(this, service);
        	PurchasingManager.registerObserver(amazonObserver);
        }
    }
    
    /**
     * Handles service results by request id. Any id not listed below only reaches the indicator
     * update at the end.
     */
    @Override
    public void didFinishServiceOperation(WSBase payload, int requestId) {
    	Logger.debug(TAG, "didFinishServiceOperation " + requestId);
        boolean showIndicator = false;
        if (payload != null) {
	        switch (requestId) {
	        	case 2:
	        		handleCollectionResponse(payload);
	
	        		// Only a return target of ReplicaActivity counts as a completed purchase. It
	        		// is cleared and the user marked logged in; the document is reopened only when
	        		// isAmazon() is true.
	        		if (app().getReturnActivity() != null) {
	        			if (app().getReturnActivity() instanceof ReplicaActivity) {
	        				Logger.debug(TAG, "got call back from successful purchase");
	        				
			                // set the nav back to null to reset navigation
			                app().setReturnActivity(null);
			                app().setLoggedIn(true);
			                
			                if (LorsaviaApplication.isAmazon()){
			        			openDocument(app().getDocument());
			        		}
			        	}
	        		}
	        		break;
	        	// This response is handled as subscriber metadata, which sets the indicator itself.
	        	case 8:
	        		handleSubscriberResponse(payload);
	        		return;
	        	case 11:
	        		if (payload instanceof InAppProductsMetadata) {
	        			InAppProductsMetadata inapps = 
	        					(InAppProductsMetadata)payload;
	        			// Both values are stored on the shared manager for later purchase
	        			// requests. A payload of another type leaves the previously stored values
	        			// in place.
	        			purchaseManager.setDocumentData(inapps.getDocumentData());
		        		purchaseManager.setNonce(inapps.getAndroidNonce());
	        		} else {
	        			Logger.error(TAG, "Payload is not InAppProductsMetadata!");
	        		}
	        		break;
	        	case 12:
	        		// The indicator stays on because loadSubscriptionStatus has just submitted
	        		// another request.
	        		app().setAuthenticated(true);
	        		loadSubscriptionStatus();
	        		showIndicator = true;
	        		break;
	        }
        } 
        // A null payload, or any id other than 8 and 12, turns the loading indicator off.
        setLoading(showIndicator);
    }

    /**
     * Stores the collection and document list, then decides the next screen. No access shows the
     * no-access dialog and closes. Otherwise a pending login with a stored email shows the toast
     * and either returns to the library or opens the document.
     */
    private void handleCollectionResponse(WSBase payload) {
        setLoading(false);

        if (payload != null) {
        	// The cast assumes a CollectionMetadata payload; any other type throws
        	// ClassCastException.
        	final CollectionMetadata cmd = (CollectionMetadata) payload;
        	LorsaviaApplication app = (LorsaviaApplication) getApplication(); 
            app.setCollection(cmd);
        	
        	// update document metadata
        	DocumentMetadata appDocMd = app.getDocument();
        	app.setDocuments(cmd.getDocuments());
        	// Matches the current document by id against the new list. If no entry matches, the
        	// old metadata stays as the application's document.
        	for (DocumentMetadata dmd : cmd.getDocuments()) {
        		if (appDocMd != null && appDocMd.getDocumentId() == dmd.getDocumentId()) {
        			app.setDocument(dmd);
        		}
        	}
        	// The access check below reads the inherited document field after this call, not
        	// appDocMd.
        	refreshDocument();
        	
        	final DocumentMetadata dmd = document;
        	if (dmd != null && !AccessChecker.hasAccess(dmd)) {
        		if (dmd != null) {
        			NoAccessDialog.show(this, false, dmd);
        			finish();
        		} else {
        			showLoginFailedDialog();
        		}
        	} else {
	        	setLoading(false);
	            // A stored email together with purchasePending means this response follows a login
	            // started from this screen.
	            if (app.getEmail() != null 
	            		&& purchasePending) {
	    			showLoginToast();
                    
	            	if (app.getReturnActivity() instanceof LibraryActivity) {
	            		Logger.debug(TAG, "returning to library");
	            		app.setReturnActivity(null);
	            	} else {
	            		Logger.debug(TAG, "opening replica");
	            		openDocument(dmd);
	            	}
	            } else {
					// Without a pending login, only the isAmazon() path navigates, and
					// replicaOpened limits it to a single open.
					if (LorsaviaApplication.isAmazon()) {
						if (app.getReturnActivity() instanceof LibraryActivity) {
		            		Logger.debug(TAG, "returning to library");
		            		app.setReturnActivity(null);
		            	} else {
		            		Logger.debug(TAG, "opening replica");
		            		if (!replicaOpened) {
		            			openDocument(dmd);
		            			replicaOpened = true;
		            		}
		            	}
					}
	            }
	            if (finishWhenDone) {
	            	finish();
	            }
	        } 
        }
        // Cleared on every call, including a null payload, so a later collection response without
        // a new login does not repeat the toast or navigation.
        purchasePending = false;
    }

    @Override
    public void didFailServiceOperation(WSBase payload, int requestId) {
        Logger.debug(TAG, "didFailServiceOperation");
        // A failed request ends any pending login, so later collection responses are not treated
        // as its result.
        purchasePending = false;
    }

    @Override
    public void serviceConnected() {
    	Logger.debug(TAG, "serviceConnected");

    	// When hasCredentials() is true, authenticate() runs instead of loading the product list.
    	if (hasCredentials()) {
        	authenticate();
    	} else {
    		purchaseManager.loadProducts(service, this, getBaseContext());
    	}

        // service connected, set it on the purchase observer
        if (LorsaviaApplication.isAmazon() && amazonObserver != null) {
        	amazonObserver.setService(service);
        } else {
        	PurchaseManager.getInstance().setService(service);
        }
    }

    @Override
    public void serviceDisconnected() {
    	Logger.debug(TAG, "serviceDisconnected");
    }

    /**
     * Validates the typed address, marks a login pending, saves the email on the application and
     * submits a LoginRequest. An invalid address shows a toast, clears the pending flag and sends
     * nothing.
     */
    private void login(String loginType) {
        Logger.info(TAG, "login");

        InputMethodManager inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        email = emailField.getText().toString();
        if (!Strings.isValidEmail(email)) {
            Toast.makeText(this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
            purchasePending = false;
            return;
        } 

        setLoading(true);
        purchasePending = true;
        ((LorsaviaApplication)getApplication()).setEmail(email);

        // The request is submitted only once the service is bound; otherwise only the flags and
        // indicator change.
        if (service != null) {
            LoginRequest loginRequest = LoginRequest.create(
            		this, service, this, email, loginType);
            service.submit(loginRequest, this);
        }
    }

    /**
     * Success needs a SubscriberMetadata with status success. On failure, a message containing
     * deviceLimitReached is checked first, then whether no existing subscriber was found. Any
     * other case, including a payload of another type, shows the unavailable dialog.
     */
    private void handleSubscriberResponse(WSBase payload) {
        boolean loginSuccess = false;
        if (payload instanceof SubscriberMetadata) {
            SubscriberMetadata submd = (SubscriberMetadata) payload;
            if (submd.getStatus().equals("success")) {
                LorsaviaApplication app = (LorsaviaApplication)getApplication();
                // A null subscriber id keeps whatever id the application already holds.
                if (submd.getSubscriberId() != null) {
                    app.setSubscriberId(submd.getSubscriberId());
                }
                loginSuccess = true;
            } else {
            	if (submd.getMessage().contains("deviceLimitReached")) {
                    showDeviceLimitDialog();
	            } else if (!submd.foundExistingSubscriber()) {
                    showLoginFailedDialog();
                } else {
                    showLoginUnavailableDialog();            		
                }
            } 
        } else {
            showLoginUnavailableDialog();
        }
        
        // On success the login is saved and subscriber status is requested, which keeps the
        // indicator on. On failure the indicator is switched off here as well as by the dialog.
        if (loginSuccess) {
            LorsaviaApplication app = (LorsaviaApplication)getApplication();
            app.setLoggedIn(true);
            app.saveLogin();

            loadSubscriptionStatus();

            Metrics.trackLogin(loginSuccess);
        } else {
        	setLoading(false);
        }
    }

    /**
     * Sets finishWhenDone before submitting, so the next collection handling closes the screen.
     * With no bound service, only the flag changes.
     */
    private void loadSubscriptionStatus() {
        finishWhenDone = true;

        if (service != null) {
            SubscriberRequest subscriberRequest = SubscriberRequest.create(
            		this, service, this); 
            service.submit(subscriberRequest, this);
            setLoading(true);
        }
    }

    /**
     * Records a failed login, then shows a dialog whose message includes the entered email. Its
     * update button starts a subscription purchase when canPurchaseInApp allows one; otherwise it
     * opens whichever of the manage-account and contact-us URLs Strings.preferredUrl returns.
     */
    public void showLoginFailedDialog() {
        Metrics.trackLogin(false);

        // Posting to the UI thread lets service callbacks running on other threads call this
        // method.
        runOnUiThread(new Runnable() {
            public void run() {
                setLoading(false);
                // The email fills the format placeholder and Html.fromHtml renders the result, so
                // the string resource may carry markup.
                String message = String.format(getString(R.string.login_failed), email);
                new AlertDialog.Builder(InAppPurchaseActivity.this)
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CollectionMetadata cmd = app().getCollection();
                        
                                if (AccessChecker.canPurchaseInApp(cmd, false)) {
                                	InAppPurchaseActivity activity = 
                                			InAppPurchaseActivity.this;
                                	PurchaseManager.getInstance().purchase(
                                			activity, 
                                			app().getDocument(), 
                                			"subscription");
                                	Metrics.trackSubscribeAfterLoginFailure();
                                } else {
		                            String manageAccount = Strings.preferredUrl(
		                            		cmd.getManageAccountUrl(), cmd.getContactUs());            
		                            openUrl(manageAccount);                    
                                } 
                            }
                        }).setNegativeButton(R.string.close, null).setIcon(R.drawable.icon)
                        .setMessage(Html.fromHtml(message)).create().show();
            }
        });
    }

    /**
     * Its only button closes the activity, leaving the purchase screen after an unusable login
     * response.
     */
    public void showLoginUnavailableDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                setLoading(false);
                String message = getString(R.string.login_unavailable);
                new AlertDialog.Builder(InAppPurchaseActivity.this)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                        		InAppPurchaseActivity.this.finish();
                            }
                        })
                        .setIcon(R.drawable.icon).setMessage(message).create().show();
            }
        });
    }

    /**
     * OK only dismisses; the help button opens the URL that preferredUrl picks from the
     * manage-account and contact-us links.
     */
    public void showDeviceLimitDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                setLoading(false);
                String message = getString(R.string.device_limit_reached);
                new AlertDialog.Builder(InAppPurchaseActivity.this)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CollectionMetadata cmd = app().getCollection();
                                String manageAccount = Strings.preferredUrl(cmd.getManageAccountUrl(), cmd.getContactUs());
                                openUrl(manageAccount);                    
                            }
                        }).setIcon(R.drawable.icon).setMessage(Html.fromHtml(message)).create().show();
            }
        });
    }

    /**
     * Inflates the custom toast layout with its default title and message and centres it
     * vertically.
     */
    public void showLoginToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_toast, findViewById(R.id.login_toast_root));
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     * Reuses the login toast layout but replaces its title and message with the purchase texts.
     */
    public void showPurchaseSuccessToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(
        		R.layout.login_toast, findViewById(R.id.login_toast_root));

        TextView title = layout.findViewById(R.id.toast_title);
        title.setText(R.string.login_refurl_successful);
            
        TextView message = layout.findViewById(R.id.toast_message);
        message.setText(R.string.purchase_successful);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     * Kept so hideRestoreDialog can dismiss it. It stays null until the restore button is first
     * tapped.
     */
    private AlertDialog restoreDialog = null;
	/**
	 * The field initializer runs before onCreate, so every listener wired there can use the shared
	 * manager.
	 */
	private PurchaseManager purchaseManager = PurchaseManager.getInstance();
    
    /**
     * The reference is assigned inside the posted runnable, so a hideRestoreDialog call made
     * before it runs finds null or an older dialog.
     */
    public void showRestoreDialog() {
    	Logger.debug(TAG, "showRestoreDialog");

        runOnUiThread(new Runnable() {
            public void run() {
                String message = getString(R.string.restore_in_progress);
                restoreDialog = 
                	new AlertDialog.Builder(InAppPurchaseActivity.this)
	                	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            // Cancelling ends the activity as well as the dialog, leaving the
	                            // restore running without this screen.
	                            dialog.cancel();
	                            InAppPurchaseActivity.this.finish();
	                        }
	                    })
	                    .setIcon(R.drawable.icon)
	                    .setMessage(Html.fromHtml(message))
	                    .create();
                restoreDialog.show();
            }
        });
    }

    public void hideRestoreDialog() {
    	Logger.debug(TAG, "hideRestoreDialog");
    	if (restoreDialog != null) {
    		restoreDialog.dismiss();
    	}
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible window.
        hideRestoreDialog();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the shared PurchaseManager after the activity is torn down, ending the
    	// connection made in onCreate and the click handlers.
    	purchaseManager.release();
    }
    
    /**
     * Clears the return target first. If a previous document was saved, it and its page become
     * current again before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
    	Logger.debug(TAG, "onBackPressed");
    	app().setReturnActivity(null);
        if (app().getPreviousDocument() != null) {
            app().setDocument(app().getPreviousDocument());
            app().setPreviousDocument(null);
            app().setCurrentPage(app().getPreviousPage());
        }
        super.onBackPressed();
    }
}
