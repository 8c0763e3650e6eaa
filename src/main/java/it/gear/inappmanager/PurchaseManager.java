package it.gear.inappmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages in-app purchases and billing.
 * Call its methods between a setupIap and a disposeIap calls when the Activity is created and destroyed respectively.
 */

public final class PurchaseManager {
	
	private static final String TAG = "MR -- inapp";
	/**
	 * Shared by every static method. It is null before setupIap and after disposeIap, and most
	 * methods skip their work while it is null.
	 */
	private static IabHelper mHelper;
	/**
	 * Both fields are set only inside the setup callback, so they keep their previous values until
	 * setup finishes. mIapError is written only on failure, so it can still hold an older message
	 * after a later success.
	 */
	public static boolean mIapSuccess;
	public static String mIapError;
	
	/**
	 * Instantiate a new IAB helper and start billing setup.
	 * @param ctx : the ctx to instantiate the billing helper with
	 * @param iabSetupListener : tells when setup is finished.
	 * @param base64PublicKey : your RSA public key string.
	 * @param isDebug : If you are debugging your APK set to true, will print logs.
	 */
	public static void setupIap(Context ctx, final IabSetupListener iabSetupListener, String base64PublicKey, boolean isDebug){
		// An exception while building or starting the helper is swallowed. In that case the
		// listener is never called and mIapSuccess keeps its previous value.
		try{
			// The application context is kept so the helper does not hold an Activity that may be
			// destroyed before disposeIap.
			mHelper = new IabHelper(ctx.getApplicationContext(), base64PublicKey);
			mHelper.enableDebugLogging(isDebug, TAG);
			
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh no, there was a problem.
						mIapSuccess = false;
						mIapError = result.getMessage();
						Log.d(TAG, "Problem setting up In-app Billing: " + result);
					}else{
						// Hooray, IAB is fully set up!
						mIapSuccess = true;
						// The listener is called only on success. On failure the caller gets no
						// callback and has to read mIapSuccess and mIapError instead.
						if(iabSetupListener != null){
							iabSetupListener.onIabSetupFinished();
						}
					}
				}
			});
		}catch (Exception e) {
			/* fail silently */
		}
	}
	
	/**
	 * Call it in your onDestroy Activity Event
	 */

	public static void disposeIap(){
		try{
			if (mHelper != null) mHelper.dispose();
			// Once this is null, later calls do nothing until the next setupIap. If dispose
			// throws, this line is skipped and the field stays set.
			mHelper = null;
		}catch (Exception e) {
			/* fail silently */
		}
	}
	
	/**
	 * Call it in your onActivityResult Activity Event
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data){
		try{
			if(mHelper != null){
				mHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}catch (Exception e) {
			/* fail silently */
		}
	}
	
	/**
	 * Query play store for product details, useful to show prices, descriptions, etc.
	 * @param ctx
	 * @param mSkus : query these skus
	 * @param storeFinishedListener
	 */
	
	public static void queryStoreProducts(Context ctx,final List<String> mSkus,final QueryStoreFinishedListener storeFinishedListener){
		try{
			if(mHelper != null){
				IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						// All three lists stay null when the query fails, and the listener still
						// receives them along with the failure message.
						List<SkuDetails> skuDetails = null;
						List<Purchase> purchases = null;
						List<String> ownedSkus = null;
						if(result.isSuccess()){
							
							skuDetails = new ArrayList<SkuDetails>();
							// This keeps the order of mSkus and drops SKUs the store gave no
							// details for, so the list can be shorter than mSkus. A null mSkus
							// gives an empty list.
							for (int i = 0; mSkus != null && i < mSkus.size(); i++) {
								if(inventory.getSkuDetails(mSkus.get(i)) != null){
									skuDetails.add(inventory.getSkuDetails(mSkus.get(i)));
								}
							}
							
							purchases = inventory.getAllPurchases();
							ownedSkus = inventory.getAllOwnedSkus();
						}
						if(storeFinishedListener != null){
							storeFinishedListener.onQueryStoreFinished(result.isSuccess(), result.getMessage(), skuDetails, purchases, ownedSkus);
						}
					}
				};
				
	
				// An empty SKU list is passed on as null, the same as a null list.
				if (mSkus == null || mSkus.size() == 0) {
					mHelper.queryInventorySync(true, null, mGotInventoryListener);
				} else {
					mHelper.queryInventorySync(true, mSkus, mGotInventoryListener);
				}
			}else{
				if(storeFinishedListener != null){
					// Without a helper, or after any exception, the listener still gets a failure
					// call with an empty message and null lists.
					storeFinishedListener.onQueryStoreFinished(false, "", null, null, null);
				}
			}
		}catch (Exception e) {
			if(storeFinishedListener != null){
				storeFinishedListener.onQueryStoreFinished(false, "", null, null, null);
			}
		}
	}
	
	/**
	 * Launch a purchase flow based on your SKUS.
	 * @param act
	 * @param lSku
	 * @param lUniqueRequestCode
	 * @param purchaseListener : here is your responsability to check for the SKU received (responseIabProductId).
	 */
	
	public static void launchSubscriptionPurchaseFlow(Activity act,String lSku, int lUniqueRequestCode,final PurchaseProcedureListener purchaseListener){
		// If there is no helper or the launch throws, purchaseListener hears nothing.
		try{
			if(mHelper != null){
				mHelper.launchSubscriptionPurchaseFlow(act, lSku, lUniqueRequestCode,new IabHelper.OnIabPurchaseFinishedListener() {
					
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	                	if(purchaseListener != null){
	                		// A null purchase is reported with null strings and a timestamp of 0.
	                		if(purchase == null){
	                			purchaseListener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), null, null, 0, null);
	                		}else{
	                			purchaseListener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), purchase.getOriginalJson(), purchase.getSku(), purchase.getPurchaseTime(), purchase.getItemType());
	                		}
	                	}
					}
				});
			}
		}catch (Exception e) {
			/* fail silently */
		}
	}
	
	/**
	 * This works like launchSubscriptionPurchaseFlow but goes through the helper's
	 * launchPurchaseFlow, and the result reaches the listener the same way.
	 */
	public static void launchPurchaseFlow(Activity act,String lSku, int lUniqueRequestCode,final PurchaseProcedureListener purchaseListener){
		try{
			if(mHelper != null){
				mHelper.launchPurchaseFlow(act, lSku, lUniqueRequestCode,new IabHelper.OnIabPurchaseFinishedListener() {
					
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	                	if(purchaseListener != null){
	                		if(purchase == null){
	                			purchaseListener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), null, null, 0, null);
	                		}else{
	                			purchaseListener.onPurchaseFlowFinished(result.isSuccess(), result.getMessage(), purchase.getOriginalJson(), purchase.getSku(), purchase.getPurchaseTime(), purchase.getItemType());
	                		}
	                	}
					}
				});
			}
		}catch (Exception e) {
			/* fail silently */
		}
	}
	
	/**
	 * Call this only while a helper exists: there is no null check here, and only IabException is
	 * caught, so any other exception reaches the caller.
	 */
	public static void consume(String sku){
		try {
			mHelper.consume(sku);
		} catch (IabException e) {
			e.printStackTrace();
		}
	}
	
	public interface IabSetupListener {
		void onIabSetupFinished();
	}
	
	public interface QueryStoreFinishedListener {
		void onQueryStoreFinished(boolean isSuccess, String message, List<SkuDetails> skuDetails, List<Purchase> purchases, List<String> ownedSkus);
	}
	
	public interface PurchaseProcedureListener {
		void onPurchaseFlowFinished(boolean isSuccess, String message, String receiptJson, String responseIabProductId, long responseTimestamp, String responseType);
	}
}
