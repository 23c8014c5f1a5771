/*
 * Runs Google Play in-app billing as a polled state machine: tickEach330Millis is called
 * repeatedly and moves mState between connecting, querying SKU details, querying purchases, idle,
 * purchase flow and consume. The BillingClient listener callbacks run asynchronously and only
 * write volatile static fields such as mSkuDetails, mInventory, mPurchaseFlowBillingResult,
 * mDidConsume and mForceReconnection. The next tick reads those fields to choose the next state.
 * init must run first; buy and consume only queue requests, which the IDLE state acts on later.
 * Purchase tokens due for consumption are also saved to a SharedPreferences string set on one
 * background thread, and Callbacks report verified items and SKU prices.
 */
package com.dalletor.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance, mSingle, is handed to BillingClient as every listener, while all state is kept in
 * static fields shared by the callbacks and the tick methods.
 */
public class InAppMaster
    implements PurchasesUpdatedListener,BillingClientStateListener,SkuDetailsResponseListener,ConsumeResponseListener, PurchasesResponseListener, AcknowledgePurchaseResponseListener
{
    /**
     * tickEach330Millis dispatches on this value. INIT and UNAVAILABLE have no case in its switch,
     * and only a new init call leaves UNAVAILABLE.
     */
    enum State { INIT, QUERY_SKUS, QUERY_PURCHASES, PURCHASE_FLOW, DISCONNECTED, CONSUME, IDLE, UNAVAILABLE };

    /**
     * Holds purchase tokens moved over from mItemIdsToConsumeIncoming by launchConsumeFlow, which
     * matches them against the current inventory.
     */
    final static private List mItemIdsToConsume = new ArrayList();
    /**
     * Queue of purchase tokens filled by consume and updateInventory and drained by tickStateIdle.
     * It is a synchronized wrapper because these may run on different threads.
     */
    final static private List mItemIdsToConsumeIncoming = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set to true only by an OK SKU details response with a non-null list. Nothing in this class
     * resets it to false.
     */
    public static boolean ABOK = false;
    /**
     * Set by any SKU details response, whatever its result code.
     */
    public static boolean ABResponseReceived = false;

    private static BillingClient mBillingClient;
    /**
     * -1000 means the setup callback has not answered yet. tickStateInit ignores the value until
     * onBillingSetupResult replaces it.
     */
    private static volatile int mBillingSetupResult = -1000;
    /**
     * Ticks spent in the current state, reset by setState. tickTimeoutTimer forces a reconnect
     * once it passes 120, which at one tick per 330 ms is about 40 seconds.
     */
    private static int mStateTimer;
    /**
     * Reconnect backoff in ticks. It goes back to 3 on a healthy or forced reconnect, doubles on
     * an unforced connection loss and in reinitialize, and is capped at 360 in reinitialize.
     */
    private static int mReconnectTimerIncrement = 3;
    /**
     * Null means purchases are not known yet. The QUERY_PURCHASES and PURCHASE_FLOW ticks wait for
     * it to become non-null.
     */
    private static volatile List mInventory;

    /**
     * Null until an OK SKU details response arrives. setFetchInfoOrIdleState queries SKUs while it
     * is null.
     */
    private static volatile List mSkuDetails;
    private static SharedPreferences mSharedPreferences;
    /**
     * Last purchase flow result code. tickStateIdle presets it to OK, so OK also means no answer
     * has arrived yet.
     */
    private static volatile int mPurchaseFlowBillingResult;
    private static String mSignatureBase64;
    private static Callbacks mCallbacks;
    /**
     * Ticks left in DISCONNECTED before reinitialize runs. reconnectSooner sets it to 0.
     */
    private static int mReconnectTimer;
    private static Context mContext;
    private static List mSkuList;
    /**
     * Set by the disconnect callback, by a state timeout or by a failed purchase flow. The next
     * tick then moves to DISCONNECTED with the backoff reset to 3.
     */
    private static volatile boolean mForceReconnection;
    private static State mState;
    private static Activity mAct;
    /**
     * SKU requested by buy. tickStateIdle reads it once, then clears it.
     */
    private static volatile String mSkuToBuy;
    private static InAppMaster mSingle;
    /**
     * Set by onConsumeResponse whatever the result code, so tickStateConsume can leave CONSUME.
     */
    private static volatile boolean mDidConsume;
    /**
     * Callback from the latest consume call. It is posted to the UI thread after a successful
     * consume, then cleared.
     */
    private static Runnable mConsumeCallback;
    private static ExecutorService mBackgroundExecutor;

    /**
     * When true in IDLE, the inventory is dropped and purchases are queried again.
     */
    public static boolean needRequeryInventory;
    /**
     * SKUs whose verified purchases are consumed automatically rather than acknowledged.
     */
    private static List mAutoConsumeSKUs;
   
    /**
     * onItem is called once per SKU of each verified PURCHASED purchase, with the purchase
     * quantity. onSkuDetails is called once per returned SKU with its price string.
     */
    public interface Callbacks {
        public void onItem(String it, int quantity);
        public void onSkuDetails(String sku, String price);
    }

    //AcknowledgePurchaseResponseListener
    @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        // The acknowledgement result is only logged; no state field changes here.
        try
        {
            logThread("onAcknowledgePurchaseResponse");
            Utils.printDebugWithTag("[IAB]", "onAcknowledgePurchaseResponse: billingResult = " + billingResponseCodeToString(billingResult.getResponseCode()));
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    //PurchasesResponseListener
    @Override public void onQueryPurchasesResponse(BillingResult billingResult, List list)
    {
        try
        {
            logThread("onQueryPurchasesResponse");
            int code = billingResult.getResponseCode();
            // On OK the list becomes mInventory, which tickStateQueryPurchases polls. On failure
            // mInventory stays null, so that state times out after 120 ticks and forces a
            // reconnect.
            if(code == BillingClient.BillingResponseCode.OK)
            {
                mInventory = list;
                Utils.printDebugWithTag("[IAB]", "onQueryPurchasesResponse: operation successful");
            }
            else
            {
                Utils.printErrorWithTag("[IAB]", "onQueryPurchasesResponse: operation failed with code " + billingResponseCodeToString(code) + "(" + code + ")");
            }
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    //ConsumeResponseListener
    @Override public void onConsumeResponse(BillingResult billingResult,String purchaseToken)
    {
        try
        {
            logThread("onConsumeResponse");
            int code = billingResult.getResponseCode();
            if(code == BillingClient.BillingResponseCode.OK)
            {
                Utils.printDebugWithTag("[IAB]","onConsumeResponse: OK!");
                // The preference write runs on the single background executor, so commit's disk
                // write stays off the callback thread. It also keeps the order of the adds made by
                // saveItemsIdsToConsumeToSharedPref.
                ensureExecutorService();
                mBackgroundExecutor.execute(() ->
                {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    Set<String> saved = mSharedPreferences.getStringSet("to_consume",new HashSet<String>()); //extract
                    // For example, a saved set {a, b} with token a consumed is written back as
                    // {b}. An absent token still rewrites the set unchanged.
                    Set<String> result = new HashSet<String>(saved); //cloned for safe to remove

                    if(result.contains(purchaseToken))
                    {
                        result.remove(purchaseToken);
                        Utils.printDebugWithTag("[IAB]", "onConsumeResponse(): Removing " + purchaseToken + " from shared preferences");
                    }
                    else
                    {
                        Utils.printDebugWithTag("[IAB]", "onConsumeResponse(): " + purchaseToken + " is not present!");
                    }
                    editor.putStringSet("to_consume",result);
                    if(!editor.commit())
                    {
                        Utils.printErrorWithTag("[IAB]","onConsumeResponse: Failed to commit shared preferences!");
                    }
                });

                // Runs only after a successful consume. It is cleared after posting, so one
                // consume call fires its callback at most once.
                if(mConsumeCallback != null)
                {
                    try
                    {
                        mAct.runOnUiThread(mConsumeCallback);
                        mConsumeCallback = null;
                    }
                    catch(Throwable e)
                    {
                        Utils.printExceptionWithTag("[IAB]", e);
                    }
                }
            }
            else
            {
                Utils.printErrorWithTag("[IAB]","onConsumeResponse: responseCode=" + code);
            }
            // Set for failures too, so the CONSUME state returns to IDLE instead of waiting for
            // the timeout.
            mDidConsume = true;
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    //SkuDetailsResponseListener
    @Override public void onSkuDetailsResponse(BillingResult billingResult,List skuDetailsList)
    {
        try
        {
            logThread("onSkuDetailsResponse");
            int code = billingResult.getResponseCode();
            if(code == BillingClient.BillingResponseCode.OK)
            {
                // Stored even when the list is null. tickStateQuerySkus then keeps waiting until
                // the timeout forces a reconnect.
                mSkuDetails = skuDetailsList;
                if(skuDetailsList==null)
                {
                    Utils.printError("onSkuDetailsResponse() failed with code: list is null!");
                }
                else
                {
                    ABOK = true;
                }
            }
            else
            {
                Utils.printError("onSkuDetailsResponse() failed with code: "+billingResponseCodeToString(code));
            }
            ABResponseReceived = true;
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    //PurchasesUpdatedListener
    @Override public void onPurchasesUpdated(BillingResult billingResult, List purchases)
    {
        try
        {
            logThread("onPurchasesUpdated");
            int code = billingResult.getResponseCode();

            if(code == BillingClient.BillingResponseCode.OK)
            {
                // A non-null OK list becomes the new inventory, which tickStatePurchaseFlow
                // reports and then returns to IDLE.
                if(purchases != null)
                {
                    mInventory = purchases;
                    Utils.printDebugWithTag("[IAB]", "onPurchaseUpdated: BillingResponseCode.OK");
                }
                else
                {
                    Utils.printErrorWithTag("[IAB]", "onPurchaseUpdated: got list == null!");
                    // An OK result with a null list is recorded as ERROR, so tickStatePurchaseFlow
                    // forces a reconnect instead of waiting for the timeout.
                    code = BillingClient.BillingResponseCode.ERROR;
                }
            }
            else
            {
                if(code == BillingClient.BillingResponseCode.USER_CANCELED)
                {
                    Utils.printDebugWithTag("[IAB]", "onPurchaseUpdated: BillingResponseCode.USER_CANCELED");
                }
                else
                {
                    Utils.printErrorWithTag("[IAB]", "onPurchaseUpdated: got bad billingResult=" + billingResponseCodeToString(code));
                }
            }
            // Written for every code, but tickStatePurchaseFlow reads it only while mInventory is
            // still null.
            mPurchaseFlowBillingResult = code;
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    //BillingClientStateListener
    @Override public void onBillingServiceDisconnected()
    {
        try
        {
            logThread("onBillingServiceDisconnected");
            // Only sets a flag. The next tick moves to DISCONNECTED, and with the timer still at
            // its earlier value the reconnect may wait for the backoff countdown.
            mForceReconnection = true;
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    //BillingClientStateListener
    @Override public void onBillingSetupFinished(BillingResult billingResult)
    {
        try
        {
            logThread("onBillingSetupFinished");
            int code = billingResult.getResponseCode();
            // Any code replaces the -1000 sentinel. tickStateInit then moves to UNAVAILABLE only
            // for BILLING_UNAVAILABLE or FEATURE_NOT_SUPPORTED.
            mBillingSetupResult = code;
            if(code == BillingClient.BillingResponseCode.OK)
            {
                Utils.printDebugWithTag("[IAB]","Successfully connected to billing!");
            }
            else
            {
                Utils.printErrorWithTag("[IAB]","Failed to setup BillingClient: "+billingResponseCodeToString(code));
            }
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    ///////////////////////////////////////////////////////////
    //PUBLIC API
    ///////////////////////////////////////////////////////////
    static public void init(Activity act,String signature_base64,List sku_list,List auto_consume_sku_list,Callbacks callbacks)
    {
        try
        {
            // A new instance becomes the listener for the client built below. Every static
            // reference is overwritten on each call.
            mSingle = new InAppMaster();
            mCallbacks = callbacks;
            mAct = act;
            mContext = act.getApplicationContext();
            mSignatureBase64 = signature_base64;
            // getPreferences gives a private preference file tied to this activity, where the
            // "to_consume" token set lives.
            mSharedPreferences = act.getPreferences(Context.MODE_PRIVATE);
            mAutoConsumeSKUs = auto_consume_sku_list;
            mSkuList = sku_list;
            // Starts in INIT. Nothing advances until tickEach330Millis is called after this.
            setState(State.INIT);
            initBillingClient();
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    private static void reconnectSooner()
    {
        // In DISCONNECTED, the next tick then reinitializes at once instead of counting down the
        // backoff.
        mReconnectTimer = 0; //do the connect soon
    }

    static public void buy(String sku)
    {
        try
        {
            // Only queues the request; tickStateIdle launches it when the machine is next IDLE. A
            // second buy before then replaces the first SKU.
            reconnectSooner();
            mSkuToBuy = sku;
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    /**
     * Created lazily as a single thread, so all SharedPreferences edits run one at a time in
     * submission order.
     */
    static private void ensureExecutorService()
    {
        if(mBackgroundExecutor == null)
        {
            mBackgroundExecutor = Executors.newSingleThreadExecutor();
        }
    }

    static private void saveItemsIdsToConsumeToSharedPref(final List purchase_tokens)
    {
        ensureExecutorService();
        mBackgroundExecutor.execute(() ->
        {
            try
            {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                Set<String> saved = mSharedPreferences.getStringSet("to_consume", new HashSet<String>());
                //problem is that it is not safe to change the set that is returned! You have to clone
                //it first, modify it and put back to the preferences.
                Set<String> result = new HashSet<String>(saved);
                // Because the value is a set, a token saved twice is stored once.
                result.addAll(purchase_tokens); //add new tokens
                editor.putStringSet("to_consume", result);
                boolean commited = editor.commit();
                if(!commited)
                {
                    Utils.printErrorWithTag("[IAB]", "[GAPI]consume(): failed to commit SharedPreferences changes!");
                }
            }
            catch(Throwable e)
            {
                Utils.printExceptionWithTag("[IAB]", e);
            }
        });
    }

    static public void consume(final String consume_item_id, final Runnable callback)
    {
        try
        {
            Utils.ensure_ui_thread();
            // Overwrites any earlier pending callback, so with overlapping consume calls only the
            // last callback can run.
            mConsumeCallback = callback;

            Utils.printDebugWithTag("[IAB]", "consume(" + consume_item_id + ")");
            reconnectSooner();

            // Each inventory purchase whose only SKU equals consume_item_id has its token queued,
            // so several matching purchases are all queued. A multi-SKU purchase stops the scan
            // but keeps tokens already queued. A null mInventory throws into the catch below and
            // nothing is queued.
            ListIterator iter = mInventory.listIterator();
            while(iter.hasNext())
            {
                Purchase obj = (Purchase)iter.next();
                List<String> skus = obj.getSkus();
                if(skus.size()==1)
                {
                    Utils.printDebugWithTag("[IAB]", "Checking '" + consume_item_id + "' vs SKU '"+ skus.get(0)+"'");
                    if(skus.get(0).equals(consume_item_id))
                    {
                        String purchase_token = obj.getPurchaseToken();
                        Utils.printDebugWithTag("[IAB]","Consuming '"+purchase_token+"'");
                        // The consume itself is started later by tickStateIdle through
                        // launchConsumeFlow.
                        mItemIdsToConsumeIncoming.add(purchase_token);
                    }
                }
                else
                {
                    Utils.printError("[IAB] consume(" + consume_item_id + "): multiple skus in purchase are not supported.");
                    return;
                }
            }
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    private static void initBillingClient()
    {
        // mSingle receives purchase updates from this client. A fresh client is built on every
        // reinitialize.
        mBillingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(mSingle).build();
        // Resets the sentinel before connecting, so a result from the previous client cannot
        // decide the INIT state.
        mBillingSetupResult = -1000;
        mBillingClient.startConnection(mSingle);
    }

    private static void tickTimeoutTimer()
    {
        mStateTimer++;
        // For example, in QUERY_SKUS with no answer, tick 121 logs the timeout, sets the reconnect
        // flag and restarts the count.
        if(mStateTimer > 120)
        {
            Utils.printErrorWithTag("[IAB]", "State " + mState + " timed out! Reconnecting!");
            mForceReconnection = true;
            mStateTimer = 0;
        }
    }

    /**
     * Advances one step per call in a fixed order: SKU details, then purchases, then IDLE. Each
     * query is asynchronous, and its state polls for the result before calling this again.
     */
    private static void setFetchInfoOrIdleState()
    {
        if(mSkuDetails == null)
        {
            setState(State.QUERY_SKUS);
            querySkus();
        }
        else if(mInventory == null)
        {
            // Cleared here because this query already serves any pending requery request.
            needRequeryInventory = false;
            setState(State.QUERY_PURCHASES);
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,mSingle);
        }
        else
        {
            setState(State.IDLE);
        }
    }

    private static void setState(State state)
    {
        // Gives each new state a fresh 120-tick timeout budget.
        mStateTimer = 0;
        Utils.printDebugWithTag("[IAB]","setState: "+mState+" -> "+state);
        mState = state;
    }

    private static boolean isConnected()
    {
        // Both checks must hold; a CONNECTED state that is not ready counts as disconnected.
        return (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) && mBillingClient.isReady();
    }

    private static void reportConnectionState()
    {
        int state = mBillingClient.getConnectionState();
        String state_string = "unknown";
        switch(state)
        {
        case BillingClient.ConnectionState.CONNECTED:
            state_string = "CONNECTED";
            break;
        case BillingClient.ConnectionState.CLOSED:
            state_string = "CLOSED";
            break;
        case BillingClient.ConnectionState.CONNECTING:
            state_string = "CONNECTING";
            break;
        case BillingClient.ConnectionState.DISCONNECTED:
            state_string = "DISCONNECTED";
            break;
        }
        Utils.printDebugWithTag("[IAB]", "mBillingClient.getConnectionState() == " + state_string);
    }

    private static void reinitialize()
    {
        // Doubling from 3 gives 6, 12, 24, 48, 96, 192, then 384, which is cut to 360.
        mReconnectTimerIncrement *= 2;
        if(mReconnectTimerIncrement>360)
        {
            mReconnectTimerIncrement = 360;
        }
        Utils.printDebugWithTag("[IAB]","reinitialize(): mReconnectTimerIncrement == "+mReconnectTimerIncrement);
        setState(State.INIT);
        reportConnectionState();
        // Ends the old connection before initBillingClient replaces the client. The INIT state
        // then waits for the new setup result.
        mBillingClient.endConnection();
        initBillingClient();
    }

    private static void tickStateInit()
    {
        if(isConnected())
        {
            // Clears the flag set during the outage, so the first tick after connecting does not
            // drop the connection again.
            mForceReconnection = false;
            setFetchInfoOrIdleState();
        }
        else
        {
            // INIT has no timeout. While the sentinel stands, or for any other failure code, it
            // keeps waiting.
            if(mBillingSetupResult != -1000)
            {
                if (mBillingSetupResult == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || mBillingSetupResult == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                {
                    setState(State.UNAVAILABLE);
                }
            }
        }
    }

    private static void tickStateDisconnected()
    {
        // For example, with mReconnectTimer at 3, three ticks count down and the fourth calls
        // reinitialize.
        if(mReconnectTimer>0)
        {
            mReconnectTimer--;
        }
        else
        {
            Utils.printDebugWithTag("[IAB]","tickStateDisconnected(): reconnecting!");
            reinitialize();
        }
    }

    private static void tickStateIdle()
    {
        // A pending buy is served before queued consumes and before a requery.
        if(mSkuToBuy != null)
        {
            // The inventory is cleared so PURCHASE_FLOW can see the fresh list from
            // onPurchasesUpdated. Presetting OK marks the result as still pending.
            mInventory = null;
            mPurchaseFlowBillingResult = BillingClient.BillingResponseCode.OK;
            launchPurchaseFlow();
            // Set even when the SKU was not found. With no answer arriving, the state times out
            // after 120 ticks and forces a reconnect.
            setState(State.PURCHASE_FLOW);
            mSkuToBuy = null;
        }
        else
        {
            if(mItemIdsToConsumeIncoming.size() > 0)
            {
                if(launchConsumeFlow())
                {
                    setState(State.CONSUME);
                }
                // The incoming queue is emptied whether or not a consume started. Tokens were
                // already copied into mItemIdsToConsume by launchConsumeFlow.
                mItemIdsToConsumeIncoming.clear();
            }
            else if(needRequeryInventory)
            {
                needRequeryInventory = false;
                mInventory = null;
                setFetchInfoOrIdleState();
            }
        }
    }

    private static void tickStateQuerySkus()
    {
        if(mSkuDetails!=null)
        {
            // Reports every SKU price through the callbacks before moving on to the purchase
            // query.
            processSkus(mSkuDetails);
            setFetchInfoOrIdleState();
        }
        else
        {
            tickTimeoutTimer();
        }
    }

    private static void tickStateQueryPurchases()
    {
        if(mInventory != null)
        {
            logPurchases("tickStateQueryPurchases: ",mInventory);
            // Reports verified items and queues auto-consume tokens before going to IDLE.
            updateInventory(mInventory);
            setFetchInfoOrIdleState();
        }
        else
        {
            tickTimeoutTimer();
        }
    }

    private static void tickStatePurchaseFlow()
    {
        // A delivered list is reported, then the machine returns to IDLE. USER_CANCELED and
        // ITEM_ALREADY_OWNED also return to IDLE, and ITEM_UNAVAILABLE shows a dialog first.
        if(mInventory != null)
        {
            logPurchases("tickStatePurchaseFlow: ",mInventory);
            updateInventory(mInventory);
        }
        else if(mPurchaseFlowBillingResult == BillingClient.BillingResponseCode.USER_CANCELED || mPurchaseFlowBillingResult == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            //nothing to report, just go back to idle
        }
        else if(mPurchaseFlowBillingResult == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
        {
            Utils.alertDialog("Error","Item is not available!");
        }
        else
        {
            // OK still means no answer yet, so it waits under the timeout. Any other code forces a
            // reconnect and leaves the state for the next tick to replace.
            if(mPurchaseFlowBillingResult == BillingClient.BillingResponseCode.OK)
            {
                tickTimeoutTimer();
                return;
            }
            mForceReconnection = true;
            return;
        }
        needRequeryInventory = false;
        setState(State.IDLE);
    }

    private static void tickStateConsume()
    {
        // The flag is cleared after leaving, so the next consume must get its own response.
        if(mDidConsume)
        {
            setState(State.IDLE);
            mDidConsume = false;
        }
        else
        {
            tickTimeoutTimer();
        }
    }

    /**
     * Each call first checks the connection, unless in INIT or UNAVAILABLE, and may switch to
     * DISCONNECTED. It then runs the handler of the current state, so a new DISCONNECTED state
     * begins its countdown in the same tick.
     */
    static public void tickEach330Millis()
    {
        try
        {
            if(mState == State.INIT)
            {
                tickStateInit(); //will skip everything else especially fast in this state
            }
            else if(mState != State.UNAVAILABLE)
            {
                // A forced reconnect resets backoff to 3, while a connection lost on its own
                // doubles it. For example, from 3 an unforced loss waits 6 ticks and a forced one
                // waits 3.
                if((mState != State.DISCONNECTED) && (!isConnected() || mForceReconnection))
                {
                    reportConnectionState();

                    if(mForceReconnection)
                    {
                        Utils.printDebugWithTag("[IAB]","tickEach330Millis(): reonnecting because mForceReconnection == true!");
                        mReconnectTimerIncrement = 3;
                        mForceReconnection = false;
                    }
                    else
                    {
                        Utils.printDebugWithTag("[IAB]","tickEach330Millis(): reonnecting because isConnected() == false!");
                        mReconnectTimerIncrement *= 2;
                    }
                    
                    setState(State.DISCONNECTED);
                    mReconnectTimer = mReconnectTimerIncrement;
                }
                else if(mState != State.DISCONNECTED)
                {
                    // A healthy connection outside DISCONNECTED resets the backoff.
                    mReconnectTimerIncrement = 3;
                }

                switch(mState)
                {
                    case DISCONNECTED: 
                        tickStateDisconnected();
                        break;
                    case IDLE:
                        tickStateIdle();
                        break;
                    case QUERY_SKUS:
                        tickStateQuerySkus();
                        break;
                    case QUERY_PURCHASES:
                        tickStateQueryPurchases();
                        break;
                    case PURCHASE_FLOW:
                        tickStatePurchaseFlow();
                        break;
                    case CONSUME:
                        tickStateConsume();
                        break;
                }
            }
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    static private boolean launchConsumeFlow()
    {
        mDidConsume = false;
        // Consumes at most one purchase per call. The first inventory purchase whose token is in
        // mItemIdsToConsume is sent to consumeAsync, and the result arrives in onConsumeResponse.
        mItemIdsToConsume.addAll(mItemIdsToConsumeIncoming);

        ListIterator iter = mInventory.listIterator();
        while(iter.hasNext())
        {
            Purchase obj = (Purchase)iter.next();
            String purchase_token = obj.getPurchaseToken();
            if(mItemIdsToConsume.contains(purchase_token))
            {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchase_token);
                ConsumeParams params = builder.build();
                mBillingClient.consumeAsync(params,mSingle);
                return true;
            }
        }
        // With no match, the accumulated token list is emptied and CONSUME is not entered.
        Utils.printError("[IAB] launchConsumeFlow: failed to find "+mItemIdsToConsume+" among purchases to consume.");
        mItemIdsToConsume.clear();
        return false;
    }

    static private void launchPurchaseFlow()
    {
        String original_sku = mSkuToBuy;
        SkuDetails sku_details = null;
        // Linear search of the SKU details for the requested SKU. Only the first match is
        // launched.
        ListIterator iter = mSkuDetails.listIterator();

        while(iter.hasNext())
        {
            SkuDetails obj = (SkuDetails)iter.next();
            String sku = obj.getSku();
            if(sku.equals(original_sku))
            {
                sku_details = obj;
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(sku_details).build();
                // The returned code is only logged. The purchase outcome itself arrives through
                // onPurchasesUpdated.
                BillingResult result = mBillingClient.launchBillingFlow(mAct,flowParams);
                int code = result.getResponseCode();
                if(code==BillingClient.BillingResponseCode.OK)
                {
                    Utils.printDebugWithTag("[IAB]","mBillingClient.launchBillingFlow return OK!");
                }
                else
                {
                    Utils.printError("[IAB]mBillingClient.launchBillingFlow returned "+billingResponseCodeToString(code));
                }
                break;
            }
        }

        if(sku_details==null)
        {
            Utils.printError("[IAB]Failed to find SKU "+original_sku);
        }
    }

    private static void querySkus()
    {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // Every ID in mSkuList is queried as an in-app item type.
        builder.setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(builder.build(),mSingle);
    }

    static public void destroy()
    {
        try
        {
            // Ends the connection and drops the client, context, lists and listener instance.
            // Callbacks, the activity, flags, the state value and the executor stay as they were.
            if(mBillingClient != null)
            {
                try
                {
                    mBillingClient.endConnection();
                }
                catch(Throwable e)
                {
                    Utils.printException(e);
                }
                mBillingClient = null;
            }

            mContext = null;

            mSkuList = null;
            mSkuDetails = null;
            mInventory = null;
            mSingle = null;
        }
        catch(Throwable e)
        {
            Utils.printException(e);
        }
    }

    static private void updateInventory(List inventory)
    {
        // Each purchase is logged with its state and checked with Security.verifyPurchase against
        // the key given to init. Only purchases that pass are reported.
        ListIterator iter = inventory.listIterator();
        while(iter.hasNext())
        {
            Purchase obj = (Purchase)iter.next();
            String purchase_state;
            int state = obj.getPurchaseState();
            switch(state)
            {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                purchase_state = "UNSPECIFIED_STATE";
                break;
            case Purchase.PurchaseState.PENDING:
                purchase_state = "PENDING";
                break;
            case Purchase.PurchaseState.PURCHASED:
                purchase_state = "PURCHASED";
                break;
            default:
                purchase_state = "Unknown";
                break;
            }
            Utils.printDebugWithTag("[IAB]","purchase ["+obj.getSkus()+"] with state == "+purchase_state);
            if(Security.verifyPurchase(mSignatureBase64,obj.getOriginalJson(),obj.getSignature()))
            {
                Utils.printDebugWithTag("[IAB]","purchase successfully verified!");
                // Purchases in PENDING or other states are verified but not reported or
                // acknowledged.
                if(obj.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
                {
                    List skus = obj.getSkus();
                    ListIterator sku_iter = skus.listIterator();
                    int purchase_quantity = obj.getQuantity();
                    
                    //IF ANY ITEMS MARKED FOR AUTOCONSUME, WRITE IT IMMEDIATELY TO DISK.
                    List<String> autoconsume_items_to_consume = new ArrayList<String>();
                    
                    while(sku_iter.hasNext())
                    {
                        String sku = (String)sku_iter.next();
                        // Called on every inventory read, so a purchase that is still in the
                        // inventory is reported again at each requery.
                        mCallbacks.onItem(sku,purchase_quantity);
                        
                        if(mAutoConsumeSKUs.contains(sku))
                        {
                            String purchase_token = obj.getPurchaseToken();
                            Utils.printDebugWithTag("[IAB]","Scheduling to consume: "+sku+"="+purchase_token);
                            // The same token is added once per auto-consume SKU in the purchase.
                            autoconsume_items_to_consume.add(purchase_token);
                        }
                    }
                    
                    if(autoconsume_items_to_consume.size() > 0)
                    {
                        // Purchases with an auto-consume SKU are saved for consumption; others are
                        // acknowledged if not yet acknowledged.
                        saveItemsIdsToConsumeToSharedPref(autoconsume_items_to_consume);
                    }
                    else
                    {
                        if(!obj.isAcknowledged())
                        {
                            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                            builder.setPurchaseToken(obj.getPurchaseToken());

                            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,mSingle);
                        }
                    }
                    
                    // Queued so the next IDLE tick starts launchConsumeFlow.
                    mItemIdsToConsumeIncoming.addAll(autoconsume_items_to_consume);
                }
            }
            else
            {
                Utils.printErrorWithTag("[IAB]","Failed to verify purchase ["+obj.getSkus()+"] with signature "+obj.getSignature());
            }
        }
    }

    static private void logPurchases(String source,List inventory)
    {
        StringBuilder str = new StringBuilder(source);
        // SKUs within one purchase are joined by commas, and the next purchase's SKUs are appended
        // with no separator.
        ListIterator iter = inventory.listIterator();
        while(iter.hasNext())
        {
            Purchase obj = (Purchase)iter.next();
            ListIterator sku_iter = obj.getSkus().listIterator();
            if(sku_iter.hasNext())
            {
                while(true)
                {
                    String sku = (String)sku_iter.next();
                    str.append(sku);
                    if(sku_iter.hasNext())
                    {
                        str.append(",");
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        Utils.printDebugWithTag("[IAB]",str.toString());
    }

    static private void processSkus(List skuDetailsList)
    {
        StringBuilder str = new StringBuilder("onSkuDetailsResponse: ");
        ListIterator iter = skuDetailsList.listIterator();
        // An empty list only logs the prefix and calls no callbacks.
        if(iter.hasNext())
        {
            while(true)
            {
                SkuDetails obj = (SkuDetails)iter.next();
                String sku = obj.getSku();
                str.append(sku);
                String price = obj.getPrice();
                mCallbacks.onSkuDetails(sku,price);
                if(iter.hasNext())
                {
                    str.append(",");
                }
                else
                {
                    break;
                }
            }
        }
        Utils.printDebugWithTag("[IAB]",str.toString());
    }

    static private String billingResponseCodeToString(int code)
    {
        // Codes not listed below map to "unknown".
        String s = "unknown";
        switch(code)
        {
        case BillingClient.BillingResponseCode.OK:
            s = "OK";
            break;
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            s = "DEVELOPER_ERROR";
            break;
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            s = "SERVICE_UNAVAILABLE";
            break;
        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            s = "BILLING_UNAVAILABLE";
            break;
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            s = "ITEM_UNAVAILABLE";
            break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
            s = "USER_CANCELED";
            break;
        case BillingClient.BillingResponseCode.ERROR:
            s = "ERROR";
            break;
        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            s = "FEATURE_NOT_SUPPORTED";
            break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            s = "ITEM_ALREADY_OWNED";
            break;
        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            s = "ITEM_NOT_OWNED";
            break;
        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            s = "SERVICE_DISCONNECTED";
            break;
        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            s = "SERVICE_TIMEOUT";
            break;
        }
        return(s);
    }
    
    private static void logThread(String meth)
    {
        // Logs only whether the caller runs on the main looper's thread.
        if(Looper.myLooper()==Looper.getMainLooper())
        {
            Utils.printDebugWithTag("[IAB]",meth+" was called on main thread!");
        }
        else
        {
            Utils.printDebugWithTag("[IAB]",meth+" was called on worker thread!");
        }
    }
}
