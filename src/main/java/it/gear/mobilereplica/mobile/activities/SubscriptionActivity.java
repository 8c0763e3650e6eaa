/*
 * Lists the subscription offers of the product held in DataHolder.mProductToPurchase as cards in a
 * grid, and runs the in-app purchase flow for the card that is tapped. Each card stores its
 * offer's store product id, purchase URL and length in days in the card's id, title and type. The
 * click handler copies these into fields that the purchase callbacks read later. A failed purchase
 * shows a dialog and then closes with RESULT_OK and no extras. A successful one records the
 * purchase through MobileReplicaController and starts HandlePurchaseTask with this activity, which
 * implements PurchasedDataUpdateListener; onPurchasedDataUpdated then returns a "REFRESH" flag to
 * the caller.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SubscriptionActivity extends Activity implements PurchaseManager.PurchaseProcedureListener, Callbacks.PurchasedDataUpdateListener {
    /**
     * These three fields are filled from the tapped card just before the purchase flow starts and
     * are read back in onPurchaseFlowFinished.
     */
    private String mProductId;
    private String mPurchaseUrl;
    private int mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_layout);
        initLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code used when launching the purchase flow
        if (requestCode == 12575) {
            // Results with any other request code are dropped, and super.onActivityResult is not
            // called.
            PurchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseFlowFinished(boolean success, String feedback, String ProductId, String OrderId, long OrderDate, String UserId) {
        // On failure the dialog's button still sets RESULT_OK, but with no data intent, so the
        // caller gets no "REFRESH" extra.
        if (!success) {
            MobileReplicaDialog mRD = new MobileReplicaDialog(SubscriptionActivity.this, getString(R.string.inapp_purchase_canceled) + ": " + feedback, getString(R.string.button_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SubscriptionActivity.this.setResult(RESULT_OK);
                    SubscriptionActivity.this.finish();
                }
            });
            mRD.show();
            return;
        } else {
            // Salva i dati dell'acquisto e avvia la verifica dell'acquisto.
            long ordert = OrderDate + TimeUnit.MILLISECONDS.convert(mDuration, TimeUnit.DAYS);
            MobileReplicaController.getNewInstance().updatePurchaseInfo(this, OrderId, ProductId, OrderDate, ordert, mDuration);
            HandlePurchaseTask mHPT = new HandlePurchaseTask(this);
            // The purchase URL passed here is the one taken from the tapped card's title.
            mHPT.execute(ProductId, mPurchaseUrl, null, OrderId, this);
        }
    }

    @Override
    public void onPurchasedDataUpdated(boolean success) {
        Intent mIntent = new Intent();
        // The update result travels in "REFRESH", while the result code is RESULT_OK either way.
        mIntent.putExtra("REFRESH", success);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Builds one card per StoreInfo; with no product set, the grid gets an empty adapter, and any
     * exception is swallowed, which can leave the grid unset.
     */
    private void initLayout() {
        try {
            ArrayList<Card> cards = new ArrayList<Card>();
            if (DataHolder.mProductToPurchase != null) {
                setTitle(DataHolder.mProductToPurchase.getProductTitle());
                List<StoreInfo> mStoreInformations = DataHolder.mProductToPurchase.getStoreInfos();
                int siSize = mStoreInformations.size();
                for (int i = 0; i < siSize; i++) {
                    // Declared final so that the header subclass below can read it when the
                    // library builds the header view, which happens after this loop.
                    final StoreInfo productInfo = mStoreInformations.get(i);
                    Card mCard = new Card(this);
                    CardHeader mHeader = new CardHeader(this, R.layout.subscription_card_header_inner_layout) {
                        @Override
                        public void setupInnerViewElements(ViewGroup parent, View view) {
                            super.setupInnerViewElements(parent, view);
                            TextView mPrice = (TextView) view.findViewById(R.id.total_price);
                            mPrice.setText(productInfo.getStorePrice());
                            // Only an offer of exactly 365 days gets the yearly badge and title;
                            // every other length is labelled monthly.
                            if (productInfo.getSubscriptionDays() == 365) {
                                ImageView mPadge = (ImageView) view.findViewById(R.id.padge);
                                mPadge.setImageResource(R.drawable.ribbon_12mesi);
                            }
                        }
                    };
                    if (productInfo.getSubscriptionDays() == 365) {
                        mHeader.setTitle(getString(R.string.yearly_subscription));
                    } else {
                        mHeader.setTitle(getString(R.string.monthly_subscription));
                    }
                    mCard.addCardHeader(mHeader);
                    // The card's id, title and type hold the product id, purchase URL and day
                    // count, which the click handler reads back from the tapped card.
                    mCard.setId(productInfo.getStoreProductId());
                    mCard.setTitle(productInfo.getPurchaseUrl());
                    mCard.setType(productInfo.getSubscriptionDays());
                    mCard.setOnClickListener(new Card.OnCardClickListener() {
                        @Override
                        public void onClick(Card card, View view) {
                            mProductId = card.getId();
                            mPurchaseUrl = card.getTitle();
                            mDuration = card.getType();
                            launchPurchaseFlow();
                        }
                    });
                    cards.add(mCard);
                }
            }
            CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(this, cards);
            CardGridView gridView = (CardGridView) findViewById(R.id.subscription_formulas);
            if (gridView != null) {
                gridView.setAdapter(mCardArrayAdapter);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void launchPurchaseFlow() {
        try {
            // 12575 has to match the request code that onActivityResult checks, or the result
            // never reaches PurchaseManager.
            PurchaseManager.launchSubscriptionPurchaseFlow(this, mProductId, 12575, this);
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
