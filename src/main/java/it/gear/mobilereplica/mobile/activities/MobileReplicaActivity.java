/*
 * Runs the app's main screen: a navigation drawer whose sections swap the EdicolaFragment,
 * ScaffaleFragment and BookmarksNotesFragment pages into one holder, plus drawer filters (area,
 * language, order), toolbar filters (category, language, QR, beacon), a search view and a guided
 * showcase tour. onCreate reads preferences, builds the drawer through initDrawer,
 * initDrawerLayout and initDrawerSections, then selectDefaultSection picks the first page. A tap
 * on a section only queues a request on the drawer toggle; the fragment swap happens in
 * onDrawerClosed, after syncSectionsState has moved the current section into mOldSection. Much
 * state is shared through static DataHolder and controller fields, which this class reads and
 * writes. Beacons follow two paths: ranging in onBeaconServiceConnect and notifAdapter opens or
 * downloads documents near a beacon, while the BeaconsManager path turns the nearest beacon into a
 * list filter.
 */
package it.gear.mobilereplica.mobile.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.radaee.pdf.Global;

import it.gear.gcm.GearGcmManager;
import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.TagFilterResultDialog;
import it.gear.mobilereplica.mobile.fragments.BookmarksNotesFragment;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.ScaffaleFragment;
import it.gear.mobilereplica.mobile.presenter.CategoryFilterPresenter;
import it.gear.mobilereplica.mobile.presenter.DrawerSectionPresenter;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.tasks.AutomaticDownloadTask;
import it.gear.mobilereplica.tasks.AutomaticDownloadTaskBeacon;
import it.gear.mobilereplica.tasks.FTSMigrationTask;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tasks.SearchAllDocumentsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.SocialHandler;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;
import it.gear.mobilereplica.utils.exceptionhandler.ExceptionHandler;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialActionBarDrawerToggle;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialDrawerSection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements LocationListener with empty callbacks, BeaconConsumer so that binding a BeaconManager
 * calls back into onBeaconServiceConnect, and BeaconsManager.BeaconsManagerListener so that
 * BeaconsManager can ask this activity to enable Bluetooth, check location and deliver detected
 * beacons.
 */
public class MobileReplicaActivity extends AppCompatActivity implements LocationListener, BeaconConsumer, BeaconsManager.BeaconsManagerListener {

    /**
     * Auto-hide state for the toolbar is static so the static onMainContentScrolled can update it
     * without an activity reference; mActionBarShown starts true because the toolbar is visible at
     * start.
     */
    private static boolean mActionBarShown = true;
    /**
     * Both pixel values below are read from dimension resources in onCreate; until then they are
     * 0, so every scroll position counts as past the minimum.
     */
    private static int mActionBarAutoHideMinY;
    /**
     * Running sum of recent scroll deltas, reset whenever the scroll direction flips.
     */
    private static int mActionBarAutoHideSignal;
    private static int mActionBarAutoHideSensivity;
    @SuppressLint("StaticFieldLeak")
    private static Toolbar mToolbar;
    /**
     * Plain flag exposed only through the static isShouldResetScaffale and setShouldResetScaffale
     * accessors.
     */
    private static boolean shouldResetScaffale;
    /**
     * Shared static bundle handed out by getBundle and replaced whole by setBundle.
     */
    private static Bundle bundle = new Bundle();
    protected FirebaseAnalytics mFirebaseAnalytics;
    private MaterialActionBarDrawerToggle mDrawerToggle;
    /**
     * The section whose page is shown; the isXxxCurrentSection checks and most handlers read its
     * target fragment.
     */
    private MaterialDrawerSection mCurrentSection;
    /**
     * Set by syncSectionsState to the previous current section so onDrawerClosed can remove that
     * fragment during the swap.
     */
    private MaterialDrawerSection mOldSection;
    private RelativeLayout mDrawer;
    private DrawerLayout mDrawerLayout;
    /**
     * Top drawer sections in insertion order; addSection gives each its index here as position,
     * which selection code compares.
     */
    private List<MaterialDrawerSection> mSectionList;
    /**
     * Sections appended after the main list by handleBottomSections; their positions start at
     * 10000 so they never equal a main section position.
     */
    private List<MaterialDrawerSection> mBottomSectionList;
    private LinearLayout mDrawerSections;
    private LinearLayout mBottomSections;
    private RelativeLayout mUserLoginSec;
    private ImageView mUsercover;
    private ShowcaseView mMainShowCaseView;
    private ShowcaseView mEdicolaShowCase;
    private BeaconManager beaconManager;
    private static BackgroundPowerSaver sBackgroundPowerSaver;

    private MaterialDrawerSection mEdicolaSection;
    private MaterialDrawerSection mLibrarySection;
    private MaterialDrawerSection mFavNoteSection;
    private MaterialDrawerSection mGuideSection;
    private MaterialDrawerSection mInforSection;

    private MaterialDrawerSection mOrderSection;

    private AutomaticDownloadTask mAutomaticDownloadTask;


    private SocialHandler socialHandler;
    /**
     * Set in onCreateOptionsMenu and null before it; updateBeaconIcon on non-phone layouts and the
     * search helpers read it.
     */
    private Menu mMenu;

    /**
     * Single social button and the expandable menu; handleSocial shows the single one only when
     * exactly one social item exists.
     */
    private FloatingActionButton mSocialFABOne;
    private FloatingActionsMenu mSocialFABMore;

    /**
     * Ids of the divider views after the area and language groups; -1 means the group was not
     * built and the id must not be looked up.
     */
    private int mAreaSectionId = -1;
    private int mLangSectionId = -1;

    /**
     * Index into mSectionList chosen by selectDefaultSection; the tour's fifth step compares it
     * with the current section's position.
     */
    private int mDefaultSection;
    /**
     * Counts presses of the tour's button; each press runs the switch case for the current count
     * and then increments it.
     */
    private int mCaseViewCounter = 0;
    /**
     * Date order is checked in the drawer until the user picks another.
     */
    private int mEdicolaLastOrder = MRConstants.ORDER_BY_DATE; // Default selection
    /**
     * Tracked apart from mEdicolaLastOrder so switching sections re-highlights each page's own
     * order.
     */
    private int mLibraryLastOrder = MRConstants.ORDER_BY_DATE; // Default selection

    /**
     * Time of the last back press that showed the exit toast; a second press within 4000 ms closes
     * the app.
     */
    private long lastBackPressTime = 0;
    private Toast closeToast;

    /**
     * View id of the divider after the order sub-sections, shown and hidden together with them by
     * showHideOrderSection.
     */
    private int mOrderSectionId;

    /**
     * Set before sending the user to a system settings screen; onResume retries the beacon setup
     * once and clears it.
     */
    private boolean mDirectToSettings = false;
    /**
     * Keeps mPowerReceiver registered only once across repeated onResume calls; it is unregistered
     * in onDestroy.
     */
    private boolean mPowerReceiverRegistered = false;
    /**
     * Set by tour step 4 when the EdicolaFragment has no item to showcase, so step 5 ends the tour
     * instead of showing one.
     */
    private boolean mShouldHideCaseView = false;

    private MaterialDrawerSection mCatSubSection;
    private MaterialDrawerSection mDateSubSection;
    private MaterialDrawerSection mTitleSubSection;

    /**
     * Region with all identifiers null, so ranging matches every beacon; created in
     * onBeaconServiceConnect and reused for every stop and restart.
     */
    Region allRegion = null;
    /**
     * Created on first use in notifAdapter and kept for the activity's lifetime, so beacon
     * timestamps survive between ranging rounds.
     */
    public ArrayBeacon lastSeenBeacons = null;

    /**
     * Handles the toolbar navigation icon while the drawer indicator is disabled: at a child level
     * it acts as back, at top level it does nothing here.
     */
    private View.OnClickListener mToolbarToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isCurrentFragmentChild()) {
                MobileReplicaActivity.this.onBackPressed();
            }
        }
    };


    /**
     * Listener for the page, info and other main sections, installed through
     * DrawerSectionPresenter; the section's target picks the branch: 0 swaps fragments, 1 starts
     * the target intent, 2 only closes the drawer with touches disabled.
     */
    MaterialDrawerSection.MaterialSectionListener mMaterialSectionListener = new MaterialDrawerSection.MaterialSectionListener() {
        @Override
        public void onClick(final MaterialDrawerSection currentSection) {
            try {
                // Taps are ignored while either tour is visible so the tour's targets stay where
                // it expects them.
                if (isMainCaseViewShown()) {
                    return;
                }

                switch (currentSection.getTarget()) {
                    case 0:

                        // Tapping the page already shown only closes the drawer, avoiding a swap
                        // to the same fragment.
                        if (currentSection == mCurrentSection) {
                            mDrawerLayout.closeDrawer(mDrawer);
                            return;
                        }

                        // While the EdicolaFragment refreshes the switch is refused;
                        // syncSectionsState with the current section unselects every other
                        // section, including the tapped one.
                        if (isEdicolaCurrentSection()) {
                            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                            if (fragment.isRefreshing()) {
                                Toast.makeText(MobileReplicaActivity.this, R.string.refresh_wait_text, Toast.LENGTH_SHORT).show();
                                mDrawerLayout.closeDrawer(mDrawer);
                                syncSectionsState(mCurrentSection);
                                return;
                            }
                        }

                        /* Disable drawer section touch events. */
                        setDrawerTouchable(false);

                        // The swap itself waits for onDrawerClosed, which reads this request and
                        // replaces mOldSection's fragment with the requested one.
                        mDrawerToggle.addRequest(currentSection);
                        /* Close drawer. */
                        mDrawerLayout.closeDrawer(mDrawer);

                        // closeDrawer animates, so onDrawerClosed runs later and sees mOldSection
                        // as set here; without this step the old fragment would be unknown.
                        syncSectionsState(currentSection);

                        break;
                    case 1:

                        /* Start the destination activity. */
                        startActivity(currentSection.getTargetIntent());

                        /* Close drawer. */
                        mDrawerLayout.closeDrawer(mDrawer);

                        break;
                    case 2:

                        mDrawerLayout.closeDrawer(mDrawer);

                        // Re-enabled by onDrawerClosed like the fragment case, so the drawer is
                        // touchable again once closed.
                        setDrawerTouchable(false);

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private MaterialDrawerSection.MaterialSectionListener mAreaSectionListener = new MaterialDrawerSection.MaterialSectionListener() {
        @Override
        public void onClick(MaterialDrawerSection section) {

            // The section view's tag is "AREAS" followed by the map key set in initAreaSection;
            // for tag "AREAS12" the area id is "12".
            String areaID = StringUtils.substringAfter((String) section.getView().getTag(), "AREAS");

            // With no page shown the fragment work is skipped but the check marks below still
            // follow the tap.
            if (mCurrentSection != null && mCurrentSection.getTargetFragment() != null) {

                // Tapping the area already saved changes nothing.
                if (AreaCategoryController.getSavedArea(MobileReplicaActivity.this).equals(areaID)) {
                    return;
                }

                // stopFilterAction shows its own message when the EdicolaFragment is downloading
                // or refreshing and blocks the change.
                if (stopFilterAction()) {
                    return;
                }

                // Choosing an area drops an active beacon filter and resets the beacon icon to its
                // idle state.
                if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
                    DataHolder.sBeaconId = null;
                    updateBeaconIcon(true);
                }

                if (isEdicolaCurrentSection()) {
                    EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                    if (fragment != null) {
                        fragment.handleFilters(areaID, "AREAS_FILTER");
                    }
                } else if (isLibraryCurrentSection()) {
                    ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
                    if (fragment != null) {
                        fragment.handleFilters(areaID, "AREAS_FILTER");
                    }
                } else {
                    // Pages other than the two lists, such as bookmarks, return before the check
                    // marks change.
                    return;
                }
            }

            // Updates the check marks of the AREAS-tagged sections for the chosen id.
            DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, areaID, "AREAS");
        }
    };
    private MaterialDrawerSection.MaterialSectionListener mLangSectionListener = new MaterialDrawerSection.MaterialSectionListener() {
        @Override
        public void onClick(MaterialDrawerSection section) {
            // Same flow as the area listener; the tag prefix is "LANGUAGES", so tag "LANGUAGESen"
            // gives "en", and the fragment receives LANGUAGE_FILTER.
            String langID = StringUtils.substringAfter((String) section.getView().getTag(), "LANGUAGES");

            if (mCurrentSection != null && mCurrentSection.getTargetFragment() != null) {

                if (LanguageController.getSavedLanguage(MobileReplicaActivity.this).equals(langID)) {
                    return;
                }

                if (stopFilterAction()) {
                    return;
                }

                if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
                    DataHolder.sBeaconId = null;
                    updateBeaconIcon(true);
                }

                if (isEdicolaCurrentSection()) {
                    EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                    if (fragment != null) {
                        fragment.handleFilters(langID, "LANGUAGE_FILTER");
                    }
                } else if (isLibraryCurrentSection()) {
                    ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
                    if (fragment != null) {
                        fragment.handleFilters(langID, "LANGUAGE_FILTER");
                    }
                } else {
                    // Other pages leave the language check marks untouched.
                    return;
                }
            }

            DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, langID, "LANGUAGES");
        }
    };
    /**
     * Reorders the current list page; the last order is kept per page so repeated taps are ignored
     * and the drawer highlight can be restored later.
     */
    private MaterialDrawerSection.MaterialSectionListener mOrderSectionListener = new MaterialDrawerSection.MaterialSectionListener() {
        @Override
        public void onClick(MaterialDrawerSection currentSection) {

            // Each sub-section maps to its order type.
            int orderType = currentSection == mCatSubSection ? MRConstants.ORDER_BY_CATEGORY : currentSection == mDateSubSection ? MRConstants.ORDER_BY_DATE : MRConstants.ORDER_BY_TITLE;

            if (mCurrentSection != null && mCurrentSection.getTargetFragment() != null) {

                if (isLibraryCurrentSection()) {

                    // Any open action mode is closed first, even when the tap turns out to repeat
                    // the current order.
                    ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();

                    if (fragment != null && fragment.actionMode != null && fragment.isActionModeON) {
                        fragment.closeActionMode();
                    }

                    if (mLibraryLastOrder == orderType) {
                        return;
                    }

                    // Reordering runs only on the library's first level; on a deeper level the tap
                    // returns and the highlight stays as it was.
                    if (fragment != null && fragment.isScaffaleActive()) {
                        fragment.orderScreenContent(orderType);
                        mLibraryLastOrder = orderType;
                    } else {
                        return;
                    }

                } else if (isEdicolaCurrentSection()) {

                    // The repeat check comes before anything else on this page, so a repeated tap
                    // shows no download warning.
                    if (mEdicolaLastOrder == orderType) {
                        return;
                    }

                    EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

                    // Only the first level of the EdicolaFragment can be reordered, and not while
                    // downloads run, since that would rebuild items under them.
                    if (fragment != null && fragment.mFirstLevel) {

                        if (fragment.checkDownloadInProgress()) {
                            new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
                            return;
                        }

                        fragment.orderScreenContent(orderType);
                        mEdicolaLastOrder = orderType;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }

            // Also reached when no page is shown, in which case only the highlight moves.
            highlightCorrectOrder(orderType);
        }
    };

    /**
     * Guide section: shows the tutorial that matches the page currently shown instead of opening a
     * page of its own.
     */
    private MaterialDrawerSection.MaterialSectionListener mGuideSectionListener = new MaterialDrawerSection.MaterialSectionListener() {
        @Override
        public void onClick(final MaterialDrawerSection currentSection) {

            if (isMainCaseViewShown()) {
                return;
            }

            try {

                // Unselected at once so the guide entry never looks like the page being shown.
                currentSection.unSelect();

                if (isLibraryCurrentSection()) {

                    ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();

                    if (fragment != null) {

                        if (fragment.actionMode != null && fragment.isActionModeON) {
                            fragment.closeActionMode();
                        }

                        if (fragment.isScaffaleActive()) {
                            // The library tutorial is shown only on its first level.
                            fragment.showCaseView(true);
                        }

                    }

                } else if (isFavoritesCurrentSection()) {

                    BookmarksNotesFragment fragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();

                    if (fragment != null) {
                        fragment.showCaseView(true);
                    }

                } else if (isEdicolaCurrentSection()) {

                    // The EdicolaFragment's tutorial is built by this activity rather than by the
                    // fragment.
                    showEdicolaCaseView();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered in onCreate for the settings event; at receive time it reads
     * BeaconController.enableBeacon, starting ranging and refreshing the menu when on, or removing
     * notifiers and unbinding when off.
     */
    BroadcastReceiver beaconStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (getResources().getBoolean(R.bool.ibeacon)) {
                if (BeaconController.enableBeacon) {
                    initBeacon();
                    invalidateOptionsMenu();
                } else {
                    // The unbinding runs only if initBeacon created a manager; with beaconManager
                    // null there is nothing to stop.
                    if (getResources().getBoolean(R.bool.ibeacon) && beaconManager != null) {
                        beaconManager.removeAllMonitorNotifiers();
                        beaconManager.removeAllRangeNotifiers();
                        beaconManager.unbind(MobileReplicaActivity.this);
                    }
                }
            }
        }
    };
    /**
     * Registered only on industrial devices: plugging in power starts an issues check, unplugging
     * drops pending processing, refreshes the library, and cancels the automatic download with its
     * keep-screen-on window flag.
     */
    private BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (SettingsController.isBatteryPlugged(context)) {

                startIssuesCheck();

            } else {

                // Cleared so mNetworkReceiver can start a new check once power and network return.
                DataHolder.sIssuesToProcess = false;

                refreshScaffale();

                invalidateOptionsMenu();

                // The task reference is nulled after cancelling so a later menu tap creates a
                // fresh task.
                if (mAutomaticDownloadTask != null) {
                    mAutomaticDownloadTask.cancel(true);
                    mAutomaticDownloadTask = null;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    };
    /**
     * On industrial devices a wired connection starts an issues check unless one is already
     * pending; startIssuesCheck applies its own login, connection and running-task checks.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (SettingsController.isEthernetConnected(context) && !DataHolder.sIssuesToProcess) {
                startIssuesCheck();
            }
        }
    };

    static {
        // Load the PDF engine only when its license data is set
        if (Global.mCompany != "" && Global.mEmail != "" && Global.mKey != "") {
            // Runs once when the class is loaded, before any instance is created.
            System.loadLibrary("rdpdf");
        }
    }

    /**
     * Order matters: preferences set the static flags read by initBeacon, the layout must be
     * inflated before the toolbar and drawer are looked up, and the tour is built after the drawer
     * because its steps point at section views. Everything is in one try block, so a failure
     * leaves the screen partly built with only a printed stack trace.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*Firebase Analytics*/
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        try {

            //Initialize WiFi sync and beacon settings
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Both flags are static and read elsewhere, for example by the beacon receiver and the
            // connection checks; missing preferences mean off.
            MobileReplicaController.enableWiFiSync = sharedPref.getBoolean(getString(R.string.enable_wifisync), false);
            BeaconController.enableBeacon = sharedPref.getBoolean(getString(R.string.enable_ibeacon), false);

            // Registered before any beacon setup and unregistered in onDestroy.
            registerReceiver(beaconStateChanged, new IntentFilter("SETTINGS_BEACON_STATE_CHANGED_EVENT"));

            if (getResources().getBoolean(R.bool.ibeacon)) {
                if (BeaconController.enableBeacon) {
                    initBeacon();
                }
            }

            setContentView(R.layout.main);

            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);

            mSocialFABOne = (FloatingActionButton) findViewById(R.id.floating_btn_one_social);
            mSocialFABMore = (FloatingActionsMenu) findViewById(R.id.floating_btn_more_social);

            if (getResources().getBoolean(R.bool.show_twitter)) {
                handleSocial();
            }

            ExceptionHandler.register(this, getString(R.string.crash_report_url));

            // Pixel values used by onMainContentScrolled to clamp scroll deltas and to decide when
            // the toolbar shows.
            mActionBarAutoHideMinY = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_min_y);
            mActionBarAutoHideSensivity = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_sensivity);

            /*EnablePush Notification token registration*/
            if (getResources().getBoolean(R.bool.enable_push_notification)) {

                /*Init GearGCMManager instance below*/
                GearGcmManager gearGcmManager = GearGcmManager.getInstance();
                // Push registration runs only when the resource flag enables it; resumeFlight in
                // onResume follows it.
                gearGcmManager.takeOffWithSenderID(this, "YOUR_GCM_SENDER_ID", getString(R.string.push_register_url));
            }

            // true makes selectDefaultSection commit the starting fragment; the rebuild in
            // onEdicolaReloaded passes false to keep the shown page.
            initDrawer(true);
            initMainShowCaseView();

            /*Update FTS table*/
            if (getResources().getBoolean(R.bool.enable_fts_search_in_pdf)) {
                if (FTSController.upgradeFTSTableNeeded(this)) {
                    // The migration runs on the thread pool so it does not block the main thread
                    // during startup.
                    new FTSMigrationTask(MobileReplicaActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Phone layouts use these floating buttons; larger screens use the matching menu
            // items, which call the same handlers.
            findViewById(R.id.qr_filter_fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleQRFilter();
                }
            });

            findViewById(R.id.beacon_filter_fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBeaconsFilter();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the drawer and chooses the default page, then 500 ms later on the main thread
     * restores the order highlight and the saved area and language check marks.
     */
    private void initDrawer(boolean giveStartData) {

        initDrawerLayout();
        selectDefaultSection(giveStartData);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getResources().getBoolean(R.bool.handle_order_by)) {
                    // With save_last_oder the page's order is restored from
                    // DataHolder.currentOrder instead of the date default.
                    if (getResources().getBoolean(R.bool.save_last_oder)) {
                        mEdicolaLastOrder = DataHolder.currentOrder;
                    }
                    highlightCorrectOrder(mEdicolaLastOrder);
                }

                DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, AreaCategoryController.getSavedArea(MobileReplicaActivity.this), "AREAS");
                DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, LanguageController.getSavedLanguage(MobileReplicaActivity.this), "LANGUAGES");
            }
        }, 500);
    }

    /**
     * Request code 2 is the one used by onCheckCoarseLocationPermission. A grant starts either the
     * filter scan or the ranging setup; a denial shows a dialog that opens this app's settings
     * page and flags mDirectToSettings so onResume retries.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {
            // Coarse location permission request
            if (requestCode == 2 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (getResources().getBoolean(R.bool.support_beacon_filter)) {
                        // When startScan returns false the not-found dialog appears and the scan
                        // is stopped and its manager unbound, so no half-started scan stays bound.
                        if (!BeaconsManager.startScan(this, this)) {
                            new MobileReplicaDialog(this, getString(R.string.beacon_not_found)).show();
                            BeaconsManager.stopScan();
                            BeaconsManager.sBeaconManager.unbind(this);
                        }
                    } else {
                        initBeacon();
                    }

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_request)
                            .setMessage(R.string.location_permission_denied_msg)
                            .setPositiveButton(R.string.modify_permission, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set before leaving so onResume knows to retry once the user
                                    // returns from settings.
                                    mDirectToSettings = true;
                                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            // Syncs the toggle's icon with the drawer's restored open or closed state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart; after 30 minutes since the last pause the launch activity is
        // started in a fresh task.
        checkSessionState();

        super.onStart();
        getResources().getBoolean(R.bool.use_easy_tracker);
    }

    /**
     * Saves the pause time for checkSessionState, sends ranging to background mode, and drops the
     * network receiver registered in onResume.
     */
    @Override
    protected void onPause() {
        /*Save Application Pause Elap Time*/
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("PauseTime", System.currentTimeMillis());
        // commit writes synchronously, so the time is stored before the activity can be stopped.
        editor.commit();

        super.onPause();

        if (getResources().getBoolean(R.bool.ibeacon) && beaconManager != null) {

            // A bound manager switches to background scan periods; an unbound one is bound here.
            if (beaconManager.isBound(this)) {

                beaconManager.setBackgroundMode(true);

            } else {

                beaconManager.bind(MobileReplicaActivity.this);
            }
        }

        // The network receiver is registered on every onResume on industrial devices, so it is
        // removed on every pause; an unregistered receiver's exception is swallowed.
        try {
            if (DeviceStatController.isIndustrialDevice(this)) {
                unregisterReceiver(mNetworkReceiver);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Resets beacon opening state, registers the industrial receivers, reconnects listeners,
     * retries beacon setup after a settings detour, and puts ranging back into foreground mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Back here, the document that a beacon opened (reader or player) has been closed: beacons act again.
        if (BeaconController.justOpenedPdfID != null) {
            BeaconController.isPdfOpenViaBeacon = false;
            BeaconController.justOpenedPdfID = null;
        }

        if (DeviceStatController.isIndustrialDevice(this)) {
            if (!mPowerReceiverRegistered) {
                // The power receiver stays registered across pauses, so the flag stops it from
                // being registered twice; the network receiver is paired with onPause.
                registerReceiver(mPowerReceiver, new IntentFilter("POWER_STATUS_CHANGED_ACTION"));
                mPowerReceiverRegistered = true;
            }
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (getResources().getBoolean(R.bool.enable_push_notification)) {
            GearGcmManager.getInstance().resumeFlight();
        }

        if (BeaconsManager.isBeaconSupportEnabled(this)) {
            BeaconsManager.setBeaconsManagerListener(this);
        }

        if (mDirectToSettings) {
            // Retries exactly one setup path, chosen by the same resource flag as initBeacon.
            if (getResources().getBoolean(R.bool.support_beacon_filter)) {
                BeaconsManager.startScan(this, this);
            } else {
                initBeacon();
            }
            mDirectToSettings = false;
        }

        if (getResources().getBoolean(R.bool.ibeacon) && beaconManager != null) {
            if (beaconManager.isBound(this)) {
                // Foreground scan periods apply while the screen is visible.
                beaconManager.setBackgroundMode(false);
            } else {
                beaconManager.bind(MobileReplicaActivity.this);
            }
        }

        /*Init GearGCMManager instance below*/
        if (getResources().getBoolean(R.bool.enable_push_notification)) {
            GearGcmManager gearGcmManager = GearGcmManager.getInstance();
            gearGcmManager.resumeFlight();
        }
    }

    /**
     * Routes results by request code: in-app purchases, the Bluetooth enable request (code 1) from
     * onLaunchEnableBluetoothRequest, the QR scanner, the web login, and otherwise the
     * EdicolaFragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MRWEB", "onActivityResult - MobileReplicaActivity");

        if (requestCode == 12575) { //In App
            PurchaseManager.handleActivityResult(requestCode, resultCode, data);

        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                if (getResources().getBoolean(R.bool.support_beacon_filter)) {
                    BeaconsManager.startScan(this, this);
                } else {
                    initBeacon();
                }

            } else {
                Toast.makeText(this, R.string.bluetooth_enable_denied, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // A scan result without contents counts as a timeout; real contents go to the
                // listener that handleQRFilter registered with Callbacks.
                if (result.getContents() == null) {
                    Toast.makeText(this, R.string.qr_scan_timeout, Toast.LENGTH_SHORT).show();
                } else {
                    Callbacks.onQRCodeDetected(result.getContents());
                }
            }

        } else if (requestCode == MRConstants.WEB_LOGIN_ACTIVITY_REQUEST_CODE) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The text "null" is the default that marks no stored user.
            String currentUser = pref.getString("userName", "null");

            // Missing or empty extras become "", which fails the length test below, so nothing
            // happens.
            String newUser = (data != null && data.getStringExtra("userName") != null && data.getStringExtra("userName").length() > 0 ? data.getStringExtra("userName") : "");
            String newPassword = (data != null && data.getStringExtra("userPassword") != null && data.getStringExtra("userPassword").length() > 0 ? data.getStringExtra("userPassword") : "");

            if (newUser.length() > 0 && newPassword.length() > 0) {
                // A "parameter" extra with a user already stored means a session renewal: the same
                // user extends the session expiry, a different user only gets a dialog naming the
                // stored one.
                if (data.getIntExtra("parameter", -1) != -1 && !currentUser.equals("null")) {
                    if (newUser.equals(currentUser)) {
                        MobileReplicaController.updateSessionExpireDate(MobileReplicaActivity.this, currentUser);
                    } else {
                        String message = String.format(getString(R.string.renew_user_not_match), currentUser);
                        new MaterialDialog.Builder(MobileReplicaActivity.this)
                                .title(R.string.renew_session_title)
                                .content(message)
                                .negativeText(R.string.button_continue)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    // Otherwise the credentials start a normal login on the thread pool.
                    new LoginTask(MobileReplicaActivity.this, newUser, newPassword, null, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else if ((requestCode == 11111) || (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment)) {
            // Forward the result to the edicola fragment
            EdicolaFragment fragment = (EdicolaFragment) getSupportFragmentManager().getFragments().get(0);
            // Passes the result to the first fragment in the manager, cast as the EdicolaFragment.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Undoes onCreate and onResume work: drops the power receiver on industrial devices, cancels
     * this app's notifications, detaches ranging, and unregisters the beacon settings receiver.
     */
    @Override
    protected void onDestroy() {

        getResources().getBoolean(R.bool.use_easy_tracker);
        try {
            if (DeviceStatController.isIndustrialDevice(this)) {

                unregisterReceiver(mPowerReceiver);
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getResources().getBoolean(R.bool.ibeacon) && beaconManager != null) {
            beaconManager.removeAllMonitorNotifiers();
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }

        try {
            if (beaconStateChanged != null) {
                // A failure to unregister is swallowed so super.onDestroy still runs.
                unregisterReceiver(beaconStateChanged);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        super.onDestroy();
    }

    /**
     * The Enter key release presses the button of whichever tutorial is visible, checking the
     * EdicolaFragment showcase, then the main tour, then the library and bookmark tutorials; any
     * other key goes to normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (mEdicolaShowCase != null && mEdicolaShowCase.isShowing() && mEdicolaShowCase.getButton() != null) {
                mEdicolaShowCase.getButton().performClick();
                return true;
            }
            if (isMainCaseViewShown() && mMainShowCaseView.getButton() != null) {
                mMainShowCaseView.getButton().performClick();
                return true;
            }
            if (isLibraryCurrentSection()) {
                ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
                if (fragment != null && fragment.isShowCaseActive()) {
                    if (fragment.performShowCaseClick()) {
                        return true;
                    }
                }
            }
            if (isFavoritesCurrentSection()) {
                BookmarksNotesFragment fragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
                if (fragment != null && fragment.isShowCaseActive()) {
                    if (fragment.performShowCaseClick()) {
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The EdicolaFragment showcase is hidden and rebuilt 150 ms later so it is laid out for
        // the new orientation.
        if (mEdicolaShowCase != null && mEdicolaShowCase.isShown()) {
            mEdicolaShowCase.hide();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEdicolaCaseView();
                }
            }, 150);
        }


        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }

        if (mDrawer != null) {
            // After the next layout pass the drawer sizes are recomputed with initCall false, and
            // the listener removes itself so it runs once.
            mDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adjustDrawerLayout(false);

                    ViewTreeObserver obs = mDrawer.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        if (getResources().getBoolean(R.bool.show_twitter) && socialHandler != null) {
            // An open social dialog is closed and rebuilt so it is sized for the new
            // configuration.
            if (socialHandler.isShowing()) {
                socialHandler.closeDialog();
                handleSocial();
                socialHandler.initDialog(MobileReplicaActivity.this);
            }
        }
    }

    /**
     * Sizes the header image to a 16:9 box across the drawer, estimates the drawer content height
     * and decides how the bottom sections are re-added. At width 900 px and density 3: cover 506 +
     * 72 = 578 px, dividers 49 + 578 = 627, total 627 + section height + 144 per bottom section.
     */
    private void adjustDrawerLayout(boolean initCall) {

        int coverHeight = 0;
        float dividers = 0;

        int width = mDrawer.getWidth();

        float scale = getResources().getDisplayMetrics().density;

        coverHeight = width * 9 / 16;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the header is taller by 24 dp, 72 px at density 3.
            coverHeight += (int) (24 * scale);
        }

        mUsercover.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, coverHeight));

        dividers += scale * 16 + 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Before KitKat a further 25 dp is added to the estimate.
            dividers += coverHeight;
        } else {
            dividers += coverHeight + (int) (25 * scale);
        }

        int total = (int) (dividers + mDrawerSections.getHeight() + (scale * 48) * mBottomSectionList.size());

        View specialDivisor = new View(MobileReplicaActivity.this);
        specialDivisor.setBackgroundColor(Color.parseColor("#e0e0e0"));

        // Compares the estimate with the screen height from Common.getScreenHeight; on the first
        // call both branches append the bottom sections.
        if (total >= Common.getScreenHeight(MobileReplicaActivity.this)) {
            if (initCall) {
                handleBottomSections(specialDivisor);
            } else {
                if (mBottomSections.getChildCount() > 0) {
                    mBottomSections.removeAllViews();
                    handleBottomSections(specialDivisor);
                }
            }
        } else {
            if (initCall) {
                handleBottomSections(specialDivisor);
            } else {
                if (mBottomSections.getChildCount() == 0) {
                    mDrawerSections.removeViewAt(mDrawerSections.getChildCount() - 1); //Remove Special Divisor
                    mDrawerSections.removeViewAt(mDrawerSections.getChildCount() - 1); //Remove Divisors
                    handleBottomSections(specialDivisor);
                }
            }
        }
    }

    /**
     * Appends a 1 px divider with 8 dp margins and then each bottom section at 48 dp height to the
     * main section list view; any exception is swallowed.
     */
    private void handleBottomSections(View specialDivisor) {

        try {
            float scale = getResources().getDisplayMetrics().density;
            int pixelInDps = (int) (scale * 48);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            int marginBS = (int) (8 * scale);

            params.setMargins(0, marginBS, 0, marginBS);
            mDrawerSections.addView(specialDivisor, params);

            for (MaterialDrawerSection section : mBottomSectionList) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixelInDps);
                mDrawerSections.addView(section.getView(), params);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Writes the title into the toolbar's own TextView; Activity.setTitle(int) calls this method,
     * so setTitle(R.string.x) calls end here too.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(title);
    }

    public static boolean isShouldResetScaffale() {
        return shouldResetScaffale;
    }

    public static void setShouldResetScaffale(boolean shouldResetScaffale) {
        MobileReplicaActivity.shouldResetScaffale = shouldResetScaffale;
    }

    /**
     * Inflates the menu, keeps it in mMenu, tints icons, and sets up the search view in one of two
     * modes: local full-text search through SearchAllDocumentsTask, or server search handed to the
     * EdicolaFragment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenuInflater = getMenuInflater();
        mMenuInflater.inflate(R.menu.digital_replica_menu, menu);

        mMenu = menu;

        if (isLibraryCurrentSection()) {
            MenuItem item = (MenuItem) menu.findItem(R.id.automatic_download);
            // mutate gives this item its own drawable, so the tint does not spread to other users
            // of the same icon.
            item.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
        }
        if (getResources().getBoolean(R.bool.support_multi_language_docs)) {
            if (isEdicolaCurrentSection()) {
                // On the EdicolaFragment page the language item gets a custom view that
                // onPrepareOptionsPanel fills with the current flag.
                mMenu.findItem(R.id.language_filter_item).setActionView(R.layout.menu_item_icon);
            }
        }

        MenuItem item = (MenuItem) menu.findItem(R.id.category_filter_item);
        item.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);

        item = (MenuItem) menu.findItem(R.id.qr_filter_item);
        item.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);

        item = (MenuItem) menu.findItem(R.id.beacon_filter_item);
        item.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);

        if (getResources().getBoolean(R.bool.support_multi_language_docs)) {
            // The search view is configured only when multi-language documents are supported and
            // the page is the library or a searchable EdicolaFragment page.
            if ((isEdicolaCurrentSection() && getResources().getBoolean(R.bool.enable_search_in_edicola)) || isLibraryCurrentSection()) {

                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.fav_search));

                searchView.setSearchableInfo(searchableInfo);
                searchView.setSubmitButtonEnabled(true);

                searchView.setQueryHint(getString(getResources().getBoolean(R.bool.enable_search_with_server) ? R.string.search : R.string.search_full_text));

                // Without server search the query runs locally over all documents.
                if (!getResources().getBoolean(R.bool.enable_search_with_server)) {

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {

                            int minSrcLength = getResources().getInteger(R.integer.src_min_len);

                            // A trimmed query shorter than src_min_len shows a dialog instead of
                            // searching.
                            if (query.trim().length() < minSrcLength) {
                                int minLen = getResources().getInteger(R.integer.src_full_min_len);
                                String message = getString(R.string.search_min_len, minLen);
                                new MobileReplicaDialog(MobileReplicaActivity.this, message).show();
                            } else {
                                // The trimmed query is the task's only argument; the keyboard is
                                // hidden and focus cleared so the results are not covered.
                                new SearchAllDocumentsTask(MobileReplicaActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query.trim());
                                ((InputMethodManager) MobileReplicaActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                searchView.clearFocus();
                            }
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            return false;
                        }
                    });

                    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            return false;
                        }
                    });

                    searchView.setOnSearchClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening the search view clears the previous query.
                            searchView.setQuery("", false);
                            ((InputMethodManager) MobileReplicaActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        }
                    });
                } else {

                    if (isEdicolaCurrentSection()) {
                        // At child levels the server search is hidden instead of wired up.
                        if ((isCurrentFragmentChild())) {
                            hideAllSearchButtons(mMenu);
                        } else {
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(final String query) {
                                    // With showCloseSearch set, onPrepareOptionsPanel and
                                    // toggleDrawerIndicator show the close item in place of the
                                    // search item.
                                    DataHolder.showCloseSearch = true;
                                    ((InputMethodManager) MobileReplicaActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String encodedQuery = query;
                                            try {
                                                // The query is URL-encoded as UTF-8, so "red car"
                                                // becomes "red+car"; if encoding fails the raw query
                                                // is passed on.
                                                encodedQuery = URLEncoder.encode(query, "UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            DataHolder.isSearchingWithCall = true;
                                            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                                            fragment.handleSearch(encodedQuery);
                                        }
                                    }, 100);
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    return false;
                                }
                            });
                            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                                @Override
                                public boolean onClose() {
                                    // Closing the view clears the flag so the search item comes
                                    // back.
                                    DataHolder.showCloseSearch = false;
                                    return false;
                                }
                            });

                            searchView.setOnSearchClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                        }

                    } else {
                        // With server search, the library page hides the search view.
                        searchView.setVisibility(View.GONE);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Recomputes item visibility every time the menu is prepared; any exception is caught so the
     * panel still opens.
     */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {

        try {

            if (getResources().getBoolean(R.bool.support_multi_language_docs)) {
                // The language item shows only on the EdicolaFragment page with no pending reload
                // and no category filter configured.
                if (isEdicolaCurrentSection() && !DataHolder.mShouldReloadEdicola && !getResources().getBoolean(R.bool.category_filter)) {
                    MenuItem item = (MenuItem) menu.findItem(R.id.language_filter_item);
                    menu.findItem(R.id.category_filter_item).setVisible(false);
                    item.setVisible(true);
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), MODE_PRIVATE);
                    // The saved country defaults to "all", which shows the generic language icon;
                    // any other value shows its flag image.
                    String countryName = sharedPref.getString("COUNTRY_FILTER", "all");

                    if (countryName.equals("all")) {
                        ((ImageView) item.getActionView()).setImageResource(R.drawable.ic_language_grey600_48dp);
                    } else {
                        Bitmap myBitmap = BitmapFactory.decodeFile(LanguageController.getLangImageName(this, countryName, true));

                        // If the flag file does not decode, the icon is left as it was.
                        if (myBitmap != null) {
                            ((ImageView) item.getActionView()).setImageBitmap(myBitmap);
                        }
                    }

                    item.getActionView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadLanguagesProperties(v);
                        }
                    });
                } else {

                    if (isEdicolaCurrentSection() || isLibraryCurrentSection()) {
                        // While an EdicolaFragment reload is pending on a non-industrial device,
                        // both filter items are hidden.
                        if (DataHolder.mShouldReloadEdicola && !DeviceStatController.isIndustrialDevice(this)) {
                            menu.findItem(R.id.category_filter_item).setVisible(false);
                            menu.findItem(R.id.language_filter_item).setVisible(false);
                        } else {
                            if (getResources().getBoolean(R.bool.category_filter)) {
                                menu.findItem(R.id.category_filter_item).setVisible(true);
                                menu.findItem(R.id.language_filter_item).setVisible(false);
                            } else {
                                menu.findItem(R.id.category_filter_item).setVisible(false);
                                menu.findItem(R.id.language_filter_item).setVisible(false);
                            }
                        }
                    } else {
                        menu.findItem(R.id.category_filter_item).setVisible(false);
                        menu.findItem(R.id.language_filter_item).setVisible(false);
                    }
                }
            } else {
                menu.findItem(R.id.language_filter_item).setVisible(false);
                menu.findItem(R.id.category_filter_item).setVisible(false);
            }
            // The progress spinner shows on the library while CheckIssuesTask runs, signalled
            // through showSpinner.
            if (isLibraryCurrentSection() && SettingsController.isIndustrialDeviceConnected(this, MobileReplicaController.enableWiFiSync) && showSpinner) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                menu.findItem(R.id.refresh).setVisible(true).setActionView(inflater.inflate(R.layout.progress, null));

            } else {

                menu.findItem(R.id.refresh).setVisible(false).setActionView(null);
            }

            // Automatic download and the last sync time need the library page, a logged-in user
            // and a device connection.
            if (isLibraryCurrentSection() && StringUtils.isNotEmpty(DataHolder.mUser) && SettingsController.isIndustrialDeviceConnected(this, MobileReplicaController.enableWiFiSync)) {
                menu.findItem(R.id.automatic_download).setVisible(true);

                MenuItem lastSyncDateItem;
                lastSyncDateItem = (MenuItem) menu.findItem(R.id.last_sync_date);

                if (lastSyncDateItem != null) {

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    long result = IssuesController.getMaxLastSyncDate(this);

                    // A last sync time of 0 hides the item; otherwise its title is the label, a
                    // line break and the time as day/month/year hours:minutes:seconds.
                    if (result == 0) {
                        lastSyncDateItem.setVisible(false);
                    } else {
                        lastSyncDateItem.setVisible(true);
                        lastSyncDateItem.setTitle((getString(R.string.last_sync_date) + "\n" + sdf.format(new Date(result))).trim());
                    }
                }

            } else {
                menu.findItem(R.id.automatic_download).setVisible(false);
                menu.findItem(R.id.last_sync_date).setVisible(false);
            }

            if (getResources().getBoolean(R.bool.enable_fts_search_menu)) {
                MenuItem searchItem = (MenuItem) menu.findItem(R.id.fav_search);
                // Search is visible on the library, or on the EdicolaFragment page when search
                // there is enabled.
                searchItem.setVisible((isEdicolaCurrentSection() && getResources().getBoolean(R.bool.enable_search_in_edicola)) || isLibraryCurrentSection());
                if (getResources().getBoolean(R.bool.enable_search_with_server)) {
                    // With server search, the library and child levels hide both search items;
                    // after a server search the close item replaces the search item.
                    if ((isLibraryCurrentSection() || isCurrentFragmentChild())) {
                        hideAllSearchButtons(menu);
                    } else if (DataHolder.showCloseSearch) {
                        MenuItem closeItem = (MenuItem) menu.findItem(R.id.close_search);
                        searchItem.setVisible(false);
                        closeItem.setVisible(true);
                        closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The close runs 150 ms later rather than inside the menu click.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeSearchAction();
                                    }
                                }, 150);
                                return false;
                            }
                        });
                    }
                }
            } else {
                hideAllSearchButtons(menu);
            }

            // The QR and beacon menu items are for non-phone layouts; phones use the floating
            // buttons instead.
            menu.findItem(R.id.qr_filter_item).setVisible((getResources().getBoolean(R.bool.support_qr_filter) && (isEdicolaCurrentSection() || isLibraryCurrentSection()) && !getResources().getBoolean(R.bool.is_phone)));
            menu.findItem(R.id.beacon_filter_item).setVisible((BeaconsManager.isBeaconSupportEnabled(this) && ((isEdicolaCurrentSection() && ((EdicolaFragment) mCurrentSection.getTargetFragment()).mFirstLevel) || (isLibraryCurrentSection() && ((ScaffaleFragment) mCurrentSection.getTargetFragment()).isScaffaleActive())) && !getResources().getBoolean(R.bool.is_phone)));
            // An empty beacon id means no beacon filter is active, which picks the idle beacon
            // icon.
            updateBeaconIcon(StringUtils.isEmpty(DataHolder.sBeaconId) ? true : false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Cancels a server search: the current EdicolaFragment gets a null search and the close item
     * gives way to search on the next menu update.
     */
    public void closeSearchAction() {
        EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
        fragment.handleSearch(null);
        DataHolder.showCloseSearch = false;
    }

    /**
     * Hides the close and search items, tolerating a null menu or missing items.
     */
    public void hideAllSearchButtons(Menu menu) {
        if (menu != null) {
            if (menu.findItem(R.id.close_search) != null) {
                menu.findItem(R.id.close_search).setVisible(false);
            }
            if (menu.findItem(R.id.fav_search) != null) {
                menu.findItem(R.id.fav_search).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // At top level the drawer toggle takes the home click and opens or closes the drawer; at
        // child levels it is skipped so home acts as back.
        if (!isCurrentFragmentChild()) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        final int id = item.getItemId();

        if (id == android.R.id.home) {
            mToolbarToggleListener.onClick(null);
            return true;
        } else if (id == R.id.category_filter_item) {

            // The saved category is passed in for marking; the click handler reads it again at
            // click time to skip a repeat pick.
            final String savedCategory = AreaCategoryController.getSavedCategory(MobileReplicaActivity.this);

            // Categories are loaded on first use.
            if (AreaCategoryController.sCategoriesMap == null || AreaCategoryController.sCategoriesMap.size() == 0) {
                AreaCategoryController.loadAreaCategory(MobileReplicaActivity.this, false);
            }

            CategoryFilterPresenter.loadCategoryFilters(this,
                    findViewById(R.id.category_filter_item),
                    AreaCategoryController.sCategoriesMap,
                    savedCategory,
                    new CategoryFilterPresenter.OnCategoryItemClickListener() {

                        @Override
                        public void onCategoryItemClick(String itemName) {
                            if (itemName.equals(AreaCategoryController.getSavedCategory(MobileReplicaActivity.this))) {
                                return;
                            }

                            // Same blocking and beacon reset as the drawer filters, then the
                            // fragment receives CATEGORIES_FILTER.
                            if (stopFilterAction()) {
                                return;
                            }

                            if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
                                DataHolder.sBeaconId = null;
                                updateBeaconIcon(true);
                            }

                            if (isEdicolaCurrentSection()) {
                                EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                                if (fragment != null) {
                                    fragment.handleFilters(itemName, "CATEGORIES_FILTER");
                                }
                            } else if (isLibraryCurrentSection()) {
                                ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
                                if (fragment != null) {
                                    fragment.handleFilters(itemName, "CATEGORIES_FILTER");
                                }
                            }
                        }
                    });

            return true;
        } else if (id == R.id.automatic_download) {

            // A new task on every tap; the field keeps the latest one so the power receiver can
            // cancel it.
            mAutomaticDownloadTask = new AutomaticDownloadTask(MobileReplicaActivity.this);
            mAutomaticDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;

        } else if (id == R.id.qr_filter_item) {
            handleQRFilter();
            return true;
        } else if (id == R.id.beacon_filter_item) {
            handleBeaconsFilter();
            return true;
        } else {

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // With the drawer open the menu is cleared so no toolbar actions show over it.
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            menu.clear();
        }

        // Every menu preparation also refreshes the drawer indicator and the drawer's filter
        // groups.
        toggleDrawerIndicator();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back goes, in order, to a visible tour, the bookmarks tutorial, the library's action mode,
     * then applyBackAction; only when none of them consume it is purchase support released and the
     * activity closed.
     */
    @Override
    public void onBackPressed() {
        if (isMainCaseViewShown()) {

            if (mEdicolaShowCase != null && mEdicolaShowCase.isShown()) {
                mEdicolaShowCase.hide();
            } else {
                mMainShowCaseView.hide();
                // Hiding the main tour restores free rotation, which the tour locked when it
                // appeared.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            return;
        }

        if (isFavoritesCurrentSection()) {

            BookmarksNotesFragment fragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
            if (fragment != null && fragment.isShowCaseActive()) {
                fragment.hideShowCase();
                return;
            }
        }

        boolean handled = false;
        if (isLibraryCurrentSection()) {
            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();

            if (fragment != null && fragment.actionMode != null && fragment.isActionModeON) {
                fragment.closeActionMode();
                handled = true;
            }
        }

        if (!handled && !applyBackAction(true)) {

            if (getResources().getBoolean(R.bool.enable_inapp_purchase)) {
                PurchaseManager.disposeIap();
            }

            super.onBackPressed();
        }

    }

    /**
     * Returns true when back was consumed. List pages go up one level, or refuse during downloads;
     * on the main screen closeTheApp adds the two-press exit.
     */
    private boolean applyBackAction(boolean closeTheApp) {

        if (isLibraryCurrentSection()) {

            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {
                // Going back during downloads is refused with a warning.
                if (fragment.checkDownloadInProgress()) {
                    new MobileReplicaDialog(this, getString(R.string.download_in_progess_warning)).show();
                    return true;
                }

                if (fragment.isShowCaseActive()) {
                    fragment.hideShowCase();
                    return true;
                } else {
                    // From a deeper library level, back restores the first level, its title and
                    // the drawer icon, and clears the QR filter flags.
                    if (!fragment.isScaffaleActive()) {
                        fragment.prepareScaffaleFragmentData(this, true);
                        setTitle(R.string.scaffale_title);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                        PDFUtils.sFilterQRCollection = false;
                        PDFUtils.sJumpOpenQRValidation = false;
                        return true;
                    }
                }
            }

        } else if (isEdicolaCurrentSection()) {

            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

            if (fragment != null) {
                if (fragment.checkDownloadInProgress()) {
                    new MobileReplicaDialog(this, getString(R.string.download_in_progess_warning)).show();
                    return true;
                }

                // From a deeper EdicolaFragment level, back reloads the list if asked to or else
                // restores the backed-up products, then restores the title and drawer icon.
                if (!fragment.mFirstLevel) {
                    fragment.setImagesToShow(null);
                    if (fragment.mReloadOnBack) {
                        fragment.onRefreshEdicola(false, null);
                        fragment.mReloadOnBack = false;

                    } else {
                        DataHolder.mEdicolaProducts = MobileReplicaController.getEdicolaProductsBackup();
                        fragment.updateDataToShow();
                    }
                    setTitle(R.string.edicola_title);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    return true;
                }
            }
        }

        // On the main screen the first back press only shows a message, the second one closes the app
        if (closeTheApp && lastBackPressTime < System.currentTimeMillis() - 4000L) {
            // For example, a press at time t shows the toast; another at t + 3000 fails the test
            // and closes the app, while one at t + 5000 shows the toast again.
            closeToast = Toast.makeText(MobileReplicaActivity.this, R.string.close_app_message, Toast.LENGTH_LONG);
            closeToast.show();
            lastBackPressTime = System.currentTimeMillis();
            return true;

        } else {
            if (closeToast != null) {
                closeToast.cancel();
            }
            return false;
        }
    }

    /**
     * Relaunches the app's launch activity in a new, cleared task when at least 30 minutes have
     * passed since the last onPause. The default of now makes a first start count as 0 minutes;
     * 1,800,000 ms is exactly 30 minutes and triggers the restart.
     */
    private void checkSessionState() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), MODE_PRIVATE);
        long pauseTime = sharedPref.getLong("PauseTime", System.currentTimeMillis());

        long diff = System.currentTimeMillis() - pauseTime;
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

        if (diffMinutes >= 30) {
            Intent mStartActivity;
            PackageManager pm = getPackageManager();
            mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mStartActivity);
        }
    }

    public static Bundle getBundle() {
        return bundle;
    }

    public static void setBundle(Bundle bundle2) {
        bundle = bundle2;
    }

    /**
     * Looks up the drawer views, resets both section lists, sizes the drawer, installs the toggle
     * whose onDrawerClosed performs queued fragment swaps, and then builds the sections and the
     * login header.
     */
    public void initDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = (RelativeLayout) findViewById(R.id.drawer);
        mDrawerSections = (LinearLayout) findViewById(R.id.sections);
        mBottomSections = (LinearLayout) findViewById(R.id.bottom_sections);
        mUsercover = (ImageView) findViewById(R.id.user_cover);
        mUserLoginSec = (RelativeLayout) findViewById(R.id.user_login);

        // Fresh lists on every call, so rebuilding the drawer never keeps stale sections.
        mSectionList = new LinkedList<>();
        mBottomSectionList = new LinkedList<>();

        ViewGroup.LayoutParams params = mDrawer.getLayoutParams();
        params.width = MobileReplicaActivity.getDrawerWidth(getResources());
        mDrawer.setLayoutParams(params);

        mDrawerToggle = new MaterialActionBarDrawerToggle(this, mDrawerLayout, R.string.nothing, R.string.nothing) {
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
                setDrawerTouchable(true);

                // Serves the request queued by the section listener: the new fragment replaces
                // mOldSection's fragment once the close animation ends.
                if (hasRequest()) {
                    MaterialDrawerSection targetSection = getRequestedSection();
                    setFragment((Fragment) targetSection.getTargetFragment(), targetSection.getTitle(), (Fragment) mOldSection.getTargetFragment());
                    removeRequest();
                }

                mDrawerToggle.syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                invalidateOptionsMenu();
                /* Add support for hiding the keyboard/ime on opening the navigation drawer. */
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view == null) {
                    view = new View(getApplicationContext());
                }
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                mDrawerToggle.syncState();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                toggleDrawerIndicator();
                // At child levels the offset passed on is fixed at 1, so the toggle's icon
                // animation stays at its end state while the drawer moves.
                super.onDrawerSlide(drawerView, isCurrentFragmentChild() ? 1 : slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };
        // Used by the toolbar while the drawer indicator is disabled at child levels.
        mDrawerToggle.setToolbarNavigationClickListener(mToolbarToggleListener);
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Setting @MaterialDrawer cover image.
        mDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustDrawerLayout(true);

                ViewTreeObserver obs = mDrawer.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });


        // Resource value 0 stretches the header to fill; any other value crops it centred.
        mUsercover.setScaleType(getResources().getInteger(R.integer.header_scale_type) == 0 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
        mUsercover.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header, null));


        initDrawerSections();
        initUserLoginSection();
    }

    /**
     * Phones in portrait get the screen width minus 56 dp: 1080 px at density 3 gives 1080 - 168 =
     * 912 px. Other screens get 320 dp, 960 px at density 3.
     */
    public static int getDrawerWidth(Resources r) {

        if ((r.getConfiguration().smallestScreenWidthDp < 600) && (r.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            return (int) (r.getDisplayMetrics().widthPixels - 56 * r.getDisplayMetrics().density);
        }

        return (int) (320 * r.getDisplayMetrics().density);
    }

    /**
     * The position is the index in mSectionList at insertion time; section selection compares
     * positions, so adding order decides identity.
     */
    private MaterialDrawerSection addSection(MaterialDrawerSection section) {

        section.setPosition(mSectionList.size());
        // Each section row is 48 dp high, 96 px at density 2.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density));
        mSectionList.add(section);
        mDrawerSections.addView(section.getView(), params);

        return section;
    }

    /**
     * Builds the drawer in a fixed order so positions match: list pages first, a divider, the
     * order group, area and language groups, guide and info; the about entry goes to the bottom
     * list. Existing page sections are reused when rebuilding, so their fragments survive.
     */
    private void initDrawerSections() {

        DrawerSectionPresenter.setMaterialSectionListener(mMaterialSectionListener);
        boolean isIndustrialDevice = DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this);

        // Industrial devices have no EdicolaFragment page; the library section then takes its
        // title and icon and position 0.
        if (!isIndustrialDevice) {
            if (mEdicolaSection == null) {
                mEdicolaSection = addSection(DrawerSectionPresenter.newSection(MobileReplicaActivity.this,
                        getString(R.string.edicola_title),
                        R.drawable.ic_content_copy_grey600_24dp,
                        R.drawable.ic_content_copy_grey600_24dp_sel,
                        new EdicolaFragment()));
            } else {
                addSection(mEdicolaSection);
            }
        }

        if (mLibrarySection == null) {
            mLibrarySection = addSection(DrawerSectionPresenter.newSection(MobileReplicaActivity.this,
                    getString(isIndustrialDevice ? R.string.edicola_title : R.string.scaffale_title),
                    isIndustrialDevice ? R.drawable.ic_content_copy_grey600_24dp : R.drawable.ic_get_app_grey600_24dp,
                    isIndustrialDevice ? R.drawable.ic_content_copy_grey600_24dp_sel : R.drawable.ic_get_app_grey600_24dp_sel,
                    new ScaffaleFragment()));
        } else {
            addSection(mLibrarySection);
        }

        if (getResources().getBoolean(R.bool.show_bookmarks_and_notes_section)) {
            if (mFavNoteSection == null) {
                mFavNoteSection = addSection(DrawerSectionPresenter.newSection(MobileReplicaActivity.this,
                        getString(R.string.show_bookmarks_and_notes),
                        R.drawable.ic_book_grey600_24dp,
                        R.drawable.ic_book_grey600_24dp_sel,
                        new BookmarksNotesFragment()));
            } else {
                addSection(mFavNoteSection);
            }
        }

        // Dividers are views only, not sections, so they take no position.
        DrawerSectionPresenter.addDivisor(MobileReplicaActivity.this, mDrawerSections);

        if (getResources().getBoolean(R.bool.handle_order_by)) {
            if (getResources().getBoolean(R.bool.show_order_by)) {
                mOrderSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.menu_ordina), R.drawable.ic_swap_vert_circle_grey600_24dp, R.drawable.ic_swap_vert_circle_grey600_24dp);
                mOrderSection = addSection(mOrderSection);

                // The order sub-sections take their positions from addSection, and
                // mOrderSectionListener maps each of them to order type 4, 5 or 6, the values
                // highlightCorrectOrder and orderScreenContent expect.
                mCatSubSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.order_by_category), "", mOrderSectionListener);
                mCatSubSection = addSection(mCatSubSection);

                mDateSubSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.order_by_date), "", mOrderSectionListener);
                mDateSubSection = addSection(mDateSubSection);

                mTitleSubSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.order_by_title), "", mOrderSectionListener);
                mTitleSubSection = addSection(mTitleSubSection);
                // The returned divider id lets showHideOrderSection hide this divider with the
                // group.
                mOrderSectionId = DrawerSectionPresenter.addDivisor(MobileReplicaActivity.this, mDrawerSections);
            }
        }

        if (getResources().getBoolean(R.bool.enable_filter_by_area)) {
            initAreaSection();
        }

        if (getResources().getBoolean(R.bool.enable_filter_by_language)) {
            initLanguageSection();
        }

        mGuideSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.help), R.drawable.ic_help_grey600_24dp, R.drawable.ic_help_grey600_24dp_sel, mGuideSectionListener);
        mGuideSection = addSection(mGuideSection);

        mInforSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.info), R.drawable.ic_info_grey600_24dp, R.drawable.ic_info_grey600_24dp_sel, new Intent(getString(R.string.settings_activity_action)));
        mInforSection = addSection(mInforSection);

        Intent bundleHtml = new Intent(getString(R.string.html_activity_action));

        // The about page uses the Italian address when the device language is "it", the English
        // one otherwise.
        bundleHtml.putExtra("ContentUrl", Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.ABOUT_US_IT : MRConstants.ABOUT_US_EN);
        bundleHtml.putExtra("Title", getString(R.string.about));
        MaterialDrawerSection mAboutSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.about), R.drawable.about, R.drawable.about, bundleHtml);
        // Offset by 10000 so syncSectionsState never mistakes it for a main section.
        mAboutSection.setPosition(mBottomSectionList.size() + 10000);
        mBottomSectionList.add(mAboutSection);
    }

    /**
     * Loads areas if needed and adds a header plus one entry per area, tagged "AREAS" plus the
     * key, so key "7" gives tag "AREAS7"; with no areas the group and its divider are skipped and
     * the id stays -1.
     */
    private void initAreaSection() {

        if (AreaCategoryController.sAreasMap == null || AreaCategoryController.sAreasMap.size() == 0) {
            AreaCategoryController.loadAreaCategory(MobileReplicaActivity.this, true);
        }

        if (AreaCategoryController.sAreasMap != null && AreaCategoryController.sAreasMap.size() > 0) {
            MaterialDrawerSection mAreaSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.area), R.drawable.ic_stat_aree, R.drawable.ic_stat_aree, ContextCompat.getColor(this, R.color.drawer_color_filter), "TAG");
            mAreaSection = addSection(mAreaSection);

            MaterialDrawerSection sub = null;
            for (Map.Entry entry : AreaCategoryController.sAreasMap.entrySet()) {
                sub = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, (String) entry.getValue(), "AREAS" + entry.getKey(), mAreaSectionListener);
                sub = addSection(sub);
            }

            mAreaSectionId = DrawerSectionPresenter.addDivisor(MobileReplicaActivity.this, mDrawerSections);
        }
    }

    /**
     * Same as initAreaSection for languages, tagged "LANGUAGES" plus the key; an entry shows its
     * flag image when the file decodes.
     */
    private void initLanguageSection() {

        if (LanguageController.sLanguagesMap == null || LanguageController.sLanguagesMap.size() == 0) {
            LanguageController.loadLanguages(MobileReplicaActivity.this);
        }

        if (LanguageController.sLanguagesMap != null && LanguageController.sLanguagesMap.size() > 0) {

            MaterialDrawerSection mLanguageSection = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, getString(R.string.language), R.drawable.ic_stat_language, R.drawable.ic_stat_language, ContextCompat.getColor(this, R.color.drawer_color_filter), "TAG");
            mLanguageSection = addSection(mLanguageSection);
            MaterialDrawerSection sub = null;

            for (Map.Entry entry : LanguageController.sLanguagesMap.entrySet()) {
                // A flag that fails to decode falls back to an entry without an image.
                Bitmap myBitmap = BitmapFactory.decodeFile(LanguageController.getLangImageName(MobileReplicaActivity.this, (String) entry.getKey(), true));
                if (myBitmap != null) {
                    sub = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, (String) entry.getValue(), "LANGUAGES" + entry.getKey(), mLangSectionListener, myBitmap);
                } else {
                    sub = DrawerSectionPresenter.newSection(MobileReplicaActivity.this, (String) entry.getValue(), "LANGUAGES" + entry.getKey(), mLangSectionListener);
                }
                sub = addSection(sub);
            }
            mLangSectionId = DrawerSectionPresenter.addDivisor(MobileReplicaActivity.this, mDrawerSections);
        }
    }

    /**
     * Asks for a restart: OK schedules the launch activity 100 ms ahead and exits the process,
     * Cancel only refreshes the current page.
     */
    public void doRestart() {
        try {

            new TextView(this).setText(R.string.message_restart);
            final Context context = MobileReplicaActivity.this;

            new AlertDialog.Builder(MobileReplicaActivity.this).setTitle(R.string.permission_request)
                    .setMessage(R.string.message_restart)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            if (context != null) {
                                PackageManager pm = context.getPackageManager();
                                if (pm != null) {
                                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                                    if (mStartActivity != null) {
                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // create a pending intent so the application is restarted after System.exit(0) was called.
                                        // We use an AlarmManager to call this intent in 100ms
                                        int mPendingIntentId = 223344;
                                        // FLAG_CANCEL_CURRENT replaces any pending intent with the
                                        // same id, so only the latest restart request fires.
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        //kill the application
                                        System.exit(0);
                                    } else {
                                        Log.e("RESTART", "Was not able to restart application, mStartActivity null");
                                    }
                                } else {
                                    Log.e("RESTART", "Was not able to restart application, PM null");
                                }
                            } else {
                                Log.e("RESTART", "Was not able to restart application, Context null");
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshEdicolaScaffale();
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ex) {
            Log.e("RESTART", "Was not able to restart application");
        }
    }

    /**
     * Shows or hides the order header, its three entries and their divider as one group; it does
     * nothing unless show_order_by is set.
     */
    private void showHideOrderSection(boolean flag) {
        try {
            if (getResources().getBoolean(R.bool.show_order_by)) {
                if (flag) {
                    mOrderSection.getView().setVisibility(View.VISIBLE);
                    mCatSubSection.getView().setVisibility(View.VISIBLE);
                    mDateSubSection.getView().setVisibility(View.VISIBLE);
                    mTitleSubSection.getView().setVisibility(View.VISIBLE);
                    mDrawerLayout.findViewById(mOrderSectionId).setVisibility(View.VISIBLE);
                } else {
                    mOrderSection.getView().setVisibility(View.GONE);
                    mCatSubSection.getView().setVisibility(View.GONE);
                    mDateSubSection.getView().setVisibility(View.GONE);
                    mTitleSubSection.getView().setVisibility(View.GONE);
                    mDrawerLayout.findViewById(mOrderSectionId).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Builds the EdicolaFragment tutorial without a target, and only when the fragment reports it
     * can show one.
     */
    private void showEdicolaCaseView() {
        EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
        if (fragment != null && fragment.canShowCaseView()) {
            mEdicolaShowCase = new ShowcaseView.Builder(MobileReplicaActivity.this)
                    .setStyle(R.style.MRShowcaseTheme)
                    .setTarget(Target.NONE)
                    .setContentTitle(R.string.case_edicola_title)
                    .setContentText(R.string.case_edicola_message)
                    .build();
        }
    }

    /**
     * Applies to both lists, so the bottom sections are blocked too.
     */
    private void setDrawerTouchable(boolean enable) {
        for (MaterialDrawerSection section : mSectionList) {
            section.setTouchable(enable);
        }

        for (MaterialDrawerSection section : mBottomSectionList) {
            section.setTouchable(enable);
        }
    }

    /**
     * Makes the given section current, remembers the previous one for the swap, and unselects
     * every section whose position differs; selecting the new one is left to the caller.
     */
    private void syncSectionsState(MaterialDrawerSection currentSection) {
        mOldSection = mCurrentSection;
        mCurrentSection = currentSection;
        int currentPosition = currentSection.getPosition();

        for (MaterialDrawerSection section : mSectionList) {
            if (currentPosition != section.getPosition()) {
                section.unSelect();
            }
        }

        for (MaterialDrawerSection section : mBottomSectionList) {
            if (currentPosition != section.getPosition()) {
                section.unSelect();
            }
        }
    }

    private int addDivisor() {
        View mDivisor = new View(MobileReplicaActivity.this);
        mDivisor.setBackgroundColor(Color.parseColor("#e0e0e0"));
        mDivisor.setId(Common.generateViewId());

        float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int margin = (int) (8 * scale);

        params.setMargins(0, margin, 0, margin);
        mDrawerSections.addView(mDivisor, params);

        return mDivisor.getId();
    }

    /**
     * Closes a leaving library's action mode, sets the title, updates per-page controls for the
     * new mCurrentSection, and commits a replace into the holder. The commit is asynchronous, so
     * the new fragment attaches after this method returns.
     */
    private void setFragment(Fragment newFragment, String title, Fragment oldFragment) {
        try {

            if (oldFragment != null && oldFragment instanceof ScaffaleFragment) {
                ScaffaleFragment fragment = (ScaffaleFragment) oldFragment;
                if (fragment.actionMode != null && fragment.isActionModeON) {
                    fragment.closeActionMode();
                }
            }

            setTitle(title);
            handleFragmentsNavigation();
            FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
            // The old fragment is removed only when it differs, so re-showing the same fragment
            // does not remove it.
            if (oldFragment != null && oldFragment != newFragment) {
                fTransaction.remove(oldFragment);
            }
            fTransaction.replace(R.id.fragment_holder, newFragment).commit();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Null-safe checks on the current section's fragment type; they drive most branching in this
     * class.
     */
    public boolean isLibraryCurrentSection() {
        return mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof ScaffaleFragment;
    }

    public boolean isEdicolaCurrentSection() {
        return mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof EdicolaFragment;
    }

    public boolean isFavoritesCurrentSection() {
        return mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof BookmarksNotesFragment;
    }

    /**
     * Per-page setup after a swap: list pages rebuild the social button and restore their order
     * highlight, the library refreshes its first level, bookmarks hide the social buttons.
     */
    private void handleFragmentsNavigation() {

        if (isLibraryCurrentSection()) {

            if (getResources().getBoolean(R.bool.show_twitter)) {
                // Nulled so handleSocial, which only acts with no handler, builds it again.
                socialHandler = null;
                handleSocial();
            }

            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (fragment != null && fragment.isScaffaleActive()) {
                fragment.prepareScaffaleFragmentData(this, false);
            }

            if (getResources().getBoolean(R.bool.handle_order_by)) {
                highlightCorrectOrder(mLibraryLastOrder);
            }

        } else if (isEdicolaCurrentSection()) {

            if (getResources().getBoolean(R.bool.show_twitter)) {
                socialHandler = null;
                handleSocial();
            }

            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {
                fragment.updateScreenTitle();
                fragment.renewSession(null);
            }

            if (getResources().getBoolean(R.bool.handle_order_by)) {
                highlightCorrectOrder(mEdicolaLastOrder);
            }
        } else if (isFavoritesCurrentSection()) {

            findViewById(R.id.floating_btn_one_social).setVisibility(View.GONE);
            findViewById(R.id.floating_btn_more_social).setVisibility(View.GONE);
        }

        // The QR floating button shows only on phones, on list pages, with the QR filter
        // supported.
        findViewById(R.id.qr_filter_fab).setVisibility(((!getResources().getBoolean(R.bool.support_qr_filter) || (!isEdicolaCurrentSection() && !isLibraryCurrentSection()) || !(getResources().getBoolean(R.bool.is_phone))) ? View.GONE : View.VISIBLE));
    }

    /**
     * Checks the entry for the given order and unchecks the other two; any other value leaves them
     * as they are.
     */
    private void highlightCorrectOrder(int mLastOrder) {
        if (getResources().getBoolean(R.bool.show_order_by)) {
            switch (mLastOrder) {
                case MRConstants.ORDER_BY_CATEGORY:
                    mCatSubSection.changeCheckBoxState(true);
                    mDateSubSection.changeCheckBoxState(false);
                    mTitleSubSection.changeCheckBoxState(false);
                    break;

                case MRConstants.ORDER_BY_DATE:
                    mDateSubSection.changeCheckBoxState(true);
                    mCatSubSection.changeCheckBoxState(false);
                    mTitleSubSection.changeCheckBoxState(false);
                    break;

                case MRConstants.ORDER_BY_TITLE:
                    mTitleSubSection.changeCheckBoxState(true);
                    mDateSubSection.changeCheckBoxState(false);
                    mCatSubSection.changeCheckBoxState(false);
                    break;
            }
        }
    }

    /**
     * Clamps the delta to the sensitivity, keeps a running signal that resets when direction
     * flips, and shows the toolbar while currentY is below the minimum. With sensitivity 10, delta
     * 25 becomes 10; signal 30 followed by delta -10 resets the signal to -10.
     */
    public static void onMainContentScrolled(int currentY, int deltaY) {

        // Clamp value for fast scrolling
        if (deltaY > mActionBarAutoHideSensivity) {
            deltaY = mActionBarAutoHideSensivity;
        } else if (deltaY < -mActionBarAutoHideSensivity) {
            deltaY = -mActionBarAutoHideSensivity;
        }

        if (Math.signum(deltaY) * Math.signum(mActionBarAutoHideSignal) < 0) {
            // deltaY is a motion opposite to the accumulated signal, so reset signal
            mActionBarAutoHideSignal = deltaY;
        } else {
            // add to accumulated signal
            mActionBarAutoHideSignal += deltaY;
        }

        // With minimum 48, currentY 20 shows the toolbar and 100 hides it.
        boolean shouldShow = currentY < mActionBarAutoHideMinY;
        autoShowOrHideActionBar(shouldShow);
    }

    private static void autoShowOrHideActionBar(boolean show) {
        // Only a change of state starts an animation.
        if (show == mActionBarShown)
            return;

        mActionBarShown = show;
        onActionBarAutoShowOrHide(show);
    }

    private static void onActionBarAutoShowOrHide(boolean shown) {
        if (mToolbar != null) {
            if (shown) {
                mToolbar.animate().translationY(0).alpha(1).setDuration(500).setInterpolator(new DecelerateInterpolator());
            } else {
                // Hiding slides the toolbar up by its bottom edge and fades it out over 500 ms.
                mToolbar.animate().translationY(-mToolbar.getBottom()).alpha(0).setDuration(500).setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    /**
     * Fills the drawer header from stored user data, where the text "null" marks a missing entry,
     * and makes the header open the login flow.
     */
    private void initUserLoginSection() {
        String[] userData;
        userData = MobileReplicaController.getNewInstance().getUserData(MobileReplicaActivity.this);

        if (!userData[0].equals("null") && !userData[1].equals("null")) {
            DataHolder.mUser = userData[0];
            ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, userData[0]));
        }

        mUserLoginSec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The drawer closes first; a blocked filter then only shows its message.
                mDrawerLayout.closeDrawer(mDrawer);

                if (stopFilterAction()) {
                    return;
                }
                if (getResources().getBoolean(R.bool.use_msad_login)) {

                    // The callback updates the header text and runs onLoginStatusChanged on either
                    // outcome.
                    String loginURL = new LoginDialog().createLoginURLwithListener(MobileReplicaActivity.this, new Callbacks.LoginStatusListener() {

                        @Override
                        public void onLoginStatusChangedListener(boolean loginSuccessed) {
                            if (loginSuccessed) {
                                ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, DataHolder.mUser));
                            } else {
                                ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.no_user_text));
                            }

                            onLoginStatusChanged(loginSuccessed);
                        }
                    });

                    // A returned "LOGOUT" opens no web page and only writes a log line.
                    if (!loginURL.equals("LOGOUT")) {
                        Intent intent = new Intent(getApplicationContext(), WebLoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", loginURL);
                        intent.putExtras(bundle);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The login page is started only on API 16 and later, and its result
                            // comes back to onActivityResult.
                            ActivityCompat.startActivityForResult(MobileReplicaActivity.this, intent, MRConstants.WEB_LOGIN_ACTIVITY_REQUEST_CODE, bundle);
                        }
                    } else {
                        Log.d("MOBILEREPLICA", "MSAD Logout");
                    }

                } else {
                    new LoginDialog().createLoginDialog(MobileReplicaActivity.this, new Callbacks.LoginStatusListener() {

                        @Override
                        public void onLoginStatusChangedListener(boolean loginSuccessed) {
                            if (loginSuccessed) {
                                ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, DataHolder.mUser));
                            } else {
                                ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.no_user_text));
                            }

                            onLoginStatusChanged(loginSuccessed);
                        }
                    });
                }
            }
        });
    }

    /**
     * After login or logout, refreshes whatever page is shown: the library reloads and may start
     * an issues check, bookmarks refresh on logout, the EdicolaFragment refreshes.
     */
    private void onLoginStatusChanged(boolean loginSuccessed) {
        try {

            if (isLibraryCurrentSection()) {

                DataHolder.mEdicolaProducts = null;
                // Industrial devices never mark the EdicolaFragment page for reload.
                DataHolder.mShouldReloadEdicola = !DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this);

                ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();

                if (fragment != null) {
                    fragment.refreshScaffale();
                }

                if (loginSuccessed && !DataHolder.sIssuesToProcess) {
                    startIssuesCheck();
                }

                if (!loginSuccessed) {
                    // A logout drops pending processing so the power and network receivers can
                    // start again later.
                    DataHolder.sIssuesToProcess = false;
                }

                invalidateOptionsMenu();

            } else if (isFavoritesCurrentSection()) {
                DataHolder.mEdicolaProducts = null;
                DataHolder.mShouldReloadEdicola = true;
                BookmarksNotesFragment fragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();

                if (fragment != null && !loginSuccessed) {
                    fragment.refreshContent();
                }

                invalidateOptionsMenu();

            } else if (isEdicolaCurrentSection()) {

                EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

                if (fragment != null) {
                    fragment.onRefreshEdicola(false, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the library page, its menu and the drawer, and shows the no-user text in the
     * header when nobody is logged in.
     */
    public void refreshScaffale() {

        if (isLibraryCurrentSection()) {
            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {
                fragment.refreshScaffale();
            }

            invalidateOptionsMenu();

            onEdicolaReloaded();
        }

        if (StringUtils.isEmpty(DataHolder.mUser)) {
            String noUserText = getString(R.string.no_user_text);
            ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(noUserText);
        }
    }

    /**
     * Hides the area and language groups and their dividers, passing "-2" with the hide flag to
     * the presenter.
     */
    private void hideAreaLangSections() {
        DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, "-2", true, "AREAS");
        DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, "-2", true, "LANGUAGES");

        mDrawerToggle.setDrawerIndicatorEnabled(true);

        if (mAreaSectionId != -1) {
            mDrawerLayout.findViewById(mAreaSectionId).setVisibility(View.GONE);
        }

        if (mLangSectionId != -1) {
            mDrawerLayout.findViewById(mLangSectionId).setVisibility(View.GONE);
        }
    }

    /**
     * Picks the starting page: index 1 on non-industrial devices when the default item is 0 and
     * the library has issues, else 0. With giveStartData the page is committed; otherwise only the
     * selection state changes.
     */
    private void selectDefaultSection(boolean giveStartData) {
        mDefaultSection = 0;
        int defaultSelectedNavigationItem = getResources().getInteger(R.integer.default_selected_navigation_item);

        // A one-time request to open the library, consumed here.
        if (DataHolder.goToScaffale) {
            defaultSelectedNavigationItem = 0;
            DataHolder.goToScaffale = false;
        }

        if (defaultSelectedNavigationItem == 0) {
            DataHolder.mLibraryIssues = IssuesController.getLibraryLevel1Issues(MobileReplicaActivity.this, AreaCategoryController.getSavedCategory(MobileReplicaActivity.this), AreaCategoryController.getSavedArea(MobileReplicaActivity.this), LanguageController.getSavedLanguage(MobileReplicaActivity.this));
            if (DataHolder.mLibraryIssues != null && DataHolder.mLibraryIssues.length > 0) {
                mDefaultSection = !DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this) ? 1 : 0;
            }
        }

        // Guards against an empty section list.
        if (mSectionList.size() > mDefaultSection) {
            mCurrentSection = mSectionList.get(mDefaultSection);
            mCurrentSection.select();
            if (giveStartData) {
                setFragment((Fragment) mCurrentSection.getTargetFragment(), mCurrentSection.getTitle(), null);
            }
        }
    }

    /**
     * Builds the first-run tour aimed at the toolbar's first ImageButton, or the toolbar itself if
     * there is none; each button press moves it to the next drawer section, and the screen
     * orientation is locked while it shows.
     */
    private void initMainShowCaseView() {

        View target = mToolbar;

        for (int i = 0; i < mToolbar.getChildCount(); i++) {
            View child = mToolbar.getChildAt(i);
            if (ImageButton.class.isInstance(child)) {
                target = child;
                break;
            }
        }
        ViewTarget viewTarget = new ViewTarget(target);
        // singleShot makes the library show this tour only once for this id.
        mMainShowCaseView = new ShowcaseView.Builder(this)
                .setStyle(R.style.MRShowcaseTheme)
                .setTarget(viewTarget)
                .setContentTitle(R.string.case_1_title)
                .setContentText(R.string.case_1_message)
                .singleShot(42)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }
                })
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Cases run in order 0 to 6, one per press: page sections, guide, info,
                        // the first EdicolaFragment item, then hide.
                        switch (mCaseViewCounter) {
                            case 0:
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }


                                if (mEdicolaSection != null && mEdicolaSection.getView() != null) {
                                    mMainShowCaseView.setShowcase(new ViewTarget(mEdicolaSection.getView()), true);
                                    mMainShowCaseView.setContentTitle(getString(R.string.case_2_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_2_message));
                                }

                                break;
                            case 1:
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mLibrarySection != null && mLibrarySection.getView() != null) {
                                    mMainShowCaseView.setShowcase(new ViewTarget(mLibrarySection.getView()), true);
                                    mMainShowCaseView.setContentTitle(getString(R.string.case_3_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_3_message));

                                }

                                break;
                            case 2:

                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mFavNoteSection != null && mFavNoteSection.getView() != null) {
                                    mMainShowCaseView.setShowcase(new ViewTarget(mFavNoteSection.getView()), true);
                                    mMainShowCaseView.setContentTitle(getString(R.string.case_4_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_4_message));
                                }

                                break;
                            case 3:

                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mGuideSection != null && mGuideSection.getView() != null) {

                                    // The drawer scrolls to the guide entry so the highlight falls
                                    // on a visible row.
                                    findViewById(R.id.drawer_Scroll).scrollTo(mGuideSection.getView().getLeft(), mGuideSection.getView().getBottom());

                                    mMainShowCaseView.setShowcase(new ViewTarget(mGuideSection.getView()), true);
                                    mMainShowCaseView.setContentTitle(getString(R.string.case_5_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_5_message));
                                }

                                break;
                            case 4:

                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mInforSection != null && mInforSection.getView() != null) {
                                    mMainShowCaseView.setShowcase(new ViewTarget(mInforSection.getView()), true);
                                    mMainShowCaseView.setContentTitle(getString(R.string.case_6_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_6_message));
                                }

                                // The tour returns to the default page before pointing at its
                                // content.
                                if (mDefaultSection != mCurrentSection.getPosition()) {
                                    selectDefaultSection(true);
                                }

                                if (isEdicolaCurrentSection()) {
                                    EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                                    if (fragment != null && fragment.canShowCaseView()) {
                                        break;
                                    }

                                    // When the EdicolaFragment has no item to point at, the next
                                    // press ends the tour instead.
                                    mMainShowCaseView.setButtonText(getString(R.string.drawer_close));
                                    mShouldHideCaseView = true;
                                }

                                break;

                            case 5:

                                if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.closeDrawer(mDrawer);
                                }

                                // Ends the tour early on the press after step 4 when nothing is
                                // left to show.
                                if (mShouldHideCaseView) {
                                    mShouldHideCaseView = false;
                                    mMainShowCaseView.hide();
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                    break;
                                }

                                if (isEdicolaCurrentSection()) {
                                    EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                                    if (fragment != null && fragment.canShowCaseView()) {
                                        mMainShowCaseView.setShowcase(new ViewTarget(fragment.getFirstItemButton()), true);
                                        mMainShowCaseView.setContentTitle(getString(R.string.case_edicola_title));
                                        mMainShowCaseView.setContentText(getString(R.string.case_edicola_message));
                                    }
                                }

                                mMainShowCaseView.setButtonText(getString(R.string.drawer_close));

                                break;

                            case 6:

                                if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.closeDrawer(mDrawer);
                                }

                                mMainShowCaseView.hide();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                                break;

                            default:
                                break;
                        }

                        mCaseViewCounter++;
                    }
                })
                .build();

        mMainShowCaseView.setButtonText(getString(R.string.next));
    }

    /**
     * Counts both tours, so tour guards also cover the EdicolaFragment tutorial.
     */
    public boolean isMainCaseViewShown() {
        return (mMainShowCaseView != null && mMainShowCaseView.isShown()) || (mEdicolaShowCase != null && mEdicolaShowCase.isShown());
    }

    /**
     * Reports whether a list page shows a level below its first, and as a side effect updates the
     * beacon button and menu item each time it is called.
     */
    private boolean isCurrentFragmentChild() {

        // The beacon floating button shows only on phones, on a first-level list page, with beacon
        // support enabled.
        findViewById(R.id.beacon_filter_fab).setVisibility((BeaconsManager.isBeaconSupportEnabled(this) && ((isEdicolaCurrentSection() && ((EdicolaFragment) mCurrentSection.getTargetFragment()).mFirstLevel) || (isLibraryCurrentSection() && ((ScaffaleFragment) mCurrentSection.getTargetFragment()).isScaffaleActive())) && getResources().getBoolean(R.bool.is_phone)) ? View.VISIBLE : View.GONE);

        if (mMenu != null) {
            mMenu.findItem(R.id.beacon_filter_item).setVisible(BeaconsManager.isBeaconSupportEnabled(this) && ((isEdicolaCurrentSection() && ((EdicolaFragment) mCurrentSection.getTargetFragment()).mFirstLevel) || (isLibraryCurrentSection() && ((ScaffaleFragment) mCurrentSection.getTargetFragment()).isScaffaleActive())) && (!getResources().getBoolean(R.bool.is_phone)));
        }

        if (isLibraryCurrentSection()) {
            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            // A null fragment counts as top level.
            return fragment == null || fragment.isScaffaleActive() ? false : true;

        } else if (isEdicolaCurrentSection()) {

            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
            return fragment == null || fragment.mFirstLevel ? false : true;
        }

        return false;
    }

    /**
     * Sets the drawer for the current depth: bookmarks hide the filter groups; child levels hide
     * the order group and disable the drawer icon; top level shows the order group and the filter
     * groups unless an EdicolaFragment reload is pending.
     */
    public void toggleDrawerIndicator() {

        if (isFavoritesCurrentSection()) {
            hideAreaLangSections();
            return;
        }

        if (isCurrentFragmentChild()) {

            if (getResources().getBoolean(R.bool.enable_fts_search_menu)) {
                if (getResources().getBoolean(R.bool.enable_search_with_server)) {
                    hideAllSearchButtons(mMenu);
                }
            }

            showHideOrderSection(false);
            // At child levels only the saved area and language stay visible in the drawer.
            DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, AreaCategoryController.getSavedArea(MobileReplicaActivity.this), true, "AREAS");
            DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, LanguageController.getSavedLanguage(MobileReplicaActivity.this), true, "LANGUAGES");
            mDrawerToggle.setDrawerIndicatorEnabled(false);

            if (mAreaSectionId != -1) {
                mDrawerLayout.findViewById(mAreaSectionId).setVisibility(View.VISIBLE);
            }

            if (mLangSectionId != -1) {
                mDrawerLayout.findViewById(mLangSectionId).setVisibility(View.VISIBLE);
            }
        } else {

            if (getResources().getBoolean(R.bool.enable_fts_search_menu)) {
                if (getResources().getBoolean(R.bool.enable_search_with_server)) {
                    if (mMenu != null) {
                        // After a server search the close item replaces the search item until the
                        // search is closed.
                        if (DataHolder.showCloseSearch) {
                            if (mMenu.findItem(R.id.close_search) != null) {
                                mMenu.findItem(R.id.close_search).setVisible(true);
                                mMenu.findItem(R.id.close_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeSearchAction();
                                            }
                                        }, 150);
                                        return false;
                                    }
                                });
                            }

                            if (mMenu.findItem(R.id.fav_search) != null) {
                                mMenu.findItem(R.id.fav_search).setVisible(false);
                            }
                        } else {
                            if (mMenu.findItem(R.id.close_search) != null) {
                                mMenu.findItem(R.id.close_search).setVisible(false);
                            }
                            if (mMenu.findItem(R.id.fav_search) != null) {
                                mMenu.findItem(R.id.fav_search).setVisible(true);
                            }
                        }
                    }
                }
            }

            showHideOrderSection(true);
            boolean shouldReloadEdicola = false;

            if (DataHolder.mShouldReloadEdicola && !DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this)) {
                shouldReloadEdicola = true;
            }

            // With a reload pending, "-2" and the hide flag are passed instead of the saved ids,
            // and the group dividers are hidden too.
            DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, shouldReloadEdicola ? "-2" : AreaCategoryController.getSavedArea(MobileReplicaActivity.this), shouldReloadEdicola, "AREAS");
            DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, shouldReloadEdicola ? "-2" : LanguageController.getSavedLanguage(MobileReplicaActivity.this), shouldReloadEdicola, "LANGUAGES");

            mDrawerToggle.setDrawerIndicatorEnabled(true);

            if (mAreaSectionId != -1) {
                mDrawerLayout.findViewById(mAreaSectionId).setVisibility(shouldReloadEdicola ? View.GONE : View.VISIBLE);
            }

            if (mLangSectionId != -1) {
                mDrawerLayout.findViewById(mLangSectionId).setVisibility(shouldReloadEdicola ? View.GONE : View.VISIBLE);
            }
        }

        // Server search is never offered on the library page.
        if (isLibraryCurrentSection()) {
            if (getResources().getBoolean(R.bool.enable_fts_search_menu)) {
                if (getResources().getBoolean(R.bool.enable_search_with_server)) {
                    hideAllSearchButtons(mMenu);
                }
            }

        }
    }

    /**
     * Sorts the static language map by display name, replacing it, and shows a popup with an "all"
     * entry followed by each language; a pick during downloads is refused, otherwise the icon
     * changes and the filter is applied.
     */
    private void loadLanguagesProperties(View v) {

        try {
            LanguageController.sLanguagesMap = (LinkedHashMap) Common.sortMapByValues(LanguageController.sLanguagesMap);
            Iterator<Map.Entry<String, String>> it = LanguageController.sLanguagesMap.entrySet().iterator();
            final PopupMenu popup = new PopupMenu(this, v);

            popup.getMenu().add(R.string.all_countries).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {


                    EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

                    if (fragment != null) {

                        if (fragment.checkDownloadInProgress()) {
                            new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
                            return true;
                        }

                        ((ImageView) mMenu.findItem(R.id.language_filter_item).getActionView()).setImageResource(R.drawable.ic_language_grey600_48dp);
                        // "all" is the same value onPrepareOptionsPanel treats as no filter.
                        handleLanguageChange("all");
                    }

                    return true;
                }
            });

            while (it.hasNext()) {
                final Map.Entry<String, String> entry = it.next();
                popup.getMenu().add(entry.getValue()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

                        if (fragment != null) {

                            if (fragment.checkDownloadInProgress()) {
                                new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
                                return true;
                            }

                            Bitmap myBitmap = BitmapFactory.decodeFile(LanguageController.getLangImageName(MobileReplicaActivity.this, entry.getKey(), true));

                            if (myBitmap != null) {
                                ((ImageView) mMenu.findItem(R.id.language_filter_item).getActionView()).setImageBitmap(myBitmap);
                            }

                            handleLanguageChange(entry.getKey());
                        }

                        return true;
                    }
                });
            }

            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the language and refreshes the EdicolaFragment page, keeping the current search
     * filter.
     */
    private void handleLanguageChange(String languageID) {

        LanguageController.saveLanguage(MobileReplicaActivity.this, languageID);

        EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
        if (fragment != null) {
            fragment.onRefreshEdicola(true, DataHolder.mSearchFilter);
        }
    }

    /**
     * List of beacons seen by ranging, matched on their id without regard to case by a linear
     * scan. Lookups of an unknown id return -1 for the time, false for opened and true for
     * unknown; setters return false.
     */
    private class ArrayBeacon extends ArrayList<lastSeenBeacon> {
        //Operazioni sulla lista
        void AddBeacon(String UUID, long LastSeen) {
            lastSeenBeacon newBeacon = new lastSeenBeacon();
            newBeacon.sUUID = UUID;
            newBeacon.lLastSeen = LastSeen;
            // An id already present is not added again.
            if (!containsBeacon(UUID)) {
                this.add(newBeacon);
            }
        }

        long getTimeStamp(String UUID) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID))
                    return tmpBeacon.lLastSeen;
            }
            return -1;
        }

        boolean setTimeStamp(String UUID) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID)) {
                    tmpBeacon.lLastSeen = System.currentTimeMillis();
                    return true;
                }
            }
            return false;
        }

        boolean setOpenedPDF(String UUID, boolean openStatus) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID)) {
                    tmpBeacon.openedID = openStatus;
                    return true;
                }
            }
            return false;
        }

        boolean getOpenedPDF(String UUID) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID)) {
                    return tmpBeacon.openedID;
                }
            }
            return false;
        }

        boolean setUnknownID(String UUID, boolean unkonwnStatus) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID)) {
                    tmpBeacon.unknownID = unkonwnStatus;
                    return true;
                }
            }
            return false;
        }

        boolean getUnknownID(String UUID) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID)) {
                    return tmpBeacon.unknownID;
                }
            }
            // A beacon not in the list counts as unknown.
            return true;
        }

        boolean containsBeacon(String UUID) {
            for (lastSeenBeacon tmpBeacon : this) {
                if (tmpBeacon.sUUID.equalsIgnoreCase(UUID))
                    return true;
            }

            return false;
        }
    }

    /**
     * Per-beacon state: last time seen close by (-1 until then), whether its id matched nothing,
     * and whether its document was opened.
     */
    private class lastSeenBeacon {
        private String sUUID;
        private long lLastSeen;
        private boolean unknownID;
        private boolean openedID;

        lastSeenBeacon() {
            this.sUUID = "";
            this.lLastSeen = -1L;
            this.unknownID = false;
            this.openedID = false;
        }
    }

    /**
     * With the beacon filter the work goes to BeaconsManager. Otherwise ranging covers every
     * beacon: each callback stops ranging, handles the batch, waits 100 ms on the callback thread
     * and starts again.
     */
    @Override
    public void onBeaconServiceConnect() {

        if (getResources().getBoolean(R.bool.support_beacon_filter)) {
            BeaconsManager.onBeaconServiceConnect();
        } else {

            allRegion = new Region("myRangingUniqueId", null, null, null);

            this.beaconManager.addRangeNotifier(new RangeNotifier() {

                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    Log.i("Beacon", "Enter notifier");
                    try {
                        beaconManager.stopRangingBeaconsInRegion(allRegion);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Empty batches are skipped.
                    if (beacons.size() > 0) {
                        notifAdapter(beacons, region);
                    }

                    try {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        beaconManager.startRangingBeaconsInRegion(allRegion);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            });
            try {
                beaconManager.startRangingBeaconsInRegion(allRegion);
            } catch (RemoteException e) {
                e.getMessage();
            }
        }
    }


    /**
     * For each beacon within 1 distance unit that is new or expired, and while no beacon document
     * is opening: opens its document if downloaded, or downloads it through handleDownloadOpen;
     * ids that match nothing are marked unknown and skipped from then on.
     */
    private void notifAdapter(Collection<Beacon> beacons, Region region) {

        if (lastSeenBeacons == null) {
            lastSeenBeacons = new ArrayBeacon();
        }

        if (getResources().getBoolean(R.bool.ibeacon)) {
            if (BeaconController.enableBeacon) {
                try {
                    beacons.size();
                    for (Beacon beacon : beacons) {

                        Identifier sUUID = beacon.getId1();
                        Identifier sMajor = beacon.getId2();
                        beacon.getServiceUuid();
                        double distance = beacon.getDistance();

                        // The first identifier without dashes, so "ab-cd" becomes "abcd";
                        // downloaded document ids are compared in this form.
                        String sBeaconUUID = sUUID.toString().replace("-", "");

                        // Read before the beacon is added, so a first sighting sees -1.
                        long LastSeen = lastSeenBeacons.getTimeStamp(sBeaconUUID);
                        Log.i("---Beacon", "--id: " + sUUID + " id2 = " + sMajor + " address = " + beacon.getBluetoothAddress());

                        //Aggiungo l'identificativo del beacon alla mia lista se non è già presente
                        if (!lastSeenBeacons.containsBeacon(sBeaconUUID)) {
                            lastSeenBeacons.AddBeacon(sBeaconUUID, -1);
                        }

                        //Calcolo l'ultima volta che un beacon è stato visto.
                        //Se l'ultima volta è da più di X secondi lo considero come "nuovo"
                        boolean isExpired = LastSeen < System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(getResources().getInteger(R.integer.beacon_expiration)) ? true : false;

                        //Se l'ultima volta visto è -1 oppure se è già passato un certo quantitativo di tempo
                        if (LastSeen == -1 || isExpired) {
                            Log.i("Beacon", "isPdfOpenViaBeacon: " + BeaconController.isPdfOpenViaBeacon);
                            Log.i("Beacon", "Distance: " + beacon.getDistance());
                            //Controllo la distanza ed in caso stia già scaricando/aprendo un PDF
                            if (beacon.getDistance() < 1 && !BeaconController.isPdfOpenViaBeacon) {
                                // The timestamp updates only for close beacons, so a far beacon
                                // stays expired.
                                lastSeenBeacons.setTimeStamp(sBeaconUUID); //Aggiorno l'ultima volta visto

                                //Abilitando l'opzione si riapre il pdf se entro X secondi
                                //trovo di nuovo lo stesso pdf-id
                                if (getResources().getBoolean(R.bool.beacon_expiration_reloading)) {
                                    lastSeenBeacons.setOpenedPDF(sBeaconUUID, false);
                                }

                                Log.d("Beacon", "UUID: " + sBeaconUUID + " Distance: " + distance);

                                ArrayList<String> allDownloadedPdf = BeaconController.getNewInstance().getDownloadPdfId(this);

                                if (!lastSeenBeacons.getUnknownID(sBeaconUUID) && allDownloadedPdf != null && allDownloadedPdf.size() > 0 && !lastSeenBeacons.getOpenedPDF(sBeaconUUID)) {
                                    Log.d("Beacon", "Contains: " + sBeaconUUID + " - " + allDownloadedPdf.contains(sBeaconUUID));
                                    if (allDownloadedPdf.contains(sBeaconUUID)) {
                                        Log.i("Beacon", "UUID: " + sUUID + " Distance: " + distance);
                                        final Issue checkIssue = PDFController.getInstance().getIssueInfoBeacon(this, sBeaconUUID);
                                        if (checkIssue != null && !BeaconController.isPdfOpenViaBeacon) {
                                            // The document recorded as just opened is not opened
                                            // again until onResume clears the record.
                                            if (BeaconController.justOpenedPdfID != checkIssue.getId()) {
                                                lastSeenBeacons.setOpenedPDF(sBeaconUUID, true);
                                                BeaconController.getNewInstance().openIssue(this, checkIssue);
                                                BeaconController.isPdfOpenViaBeacon = true;
                                            }
                                        } else {
                                            BeaconController.isPdfOpenViaBeacon = false;
                                        }
                                    } else { //Se scopro che quelli che ho su device non contengono il documento...
                                        // Set before the download attempt; handleDownloadOpen
                                        // resets it when the id is not known.
                                        BeaconController.isPdfOpenViaBeacon = true;

                                        if (!handleDownloadOpen(sBeaconUUID)) {
                                            // Unknown flags are only ever set to true here, so
                                            // that beacon is ignored for the rest of the list's
                                            // life.
                                            lastSeenBeacons.setUnknownID(sBeaconUUID, true);
                                        }
                                    }
                                } else if (!lastSeenBeacons.getUnknownID(sBeaconUUID) && !lastSeenBeacons.getOpenedPDF(sBeaconUUID)) {

                                    BeaconController.isPdfOpenViaBeacon = true;
                                    if (!handleDownloadOpen(sBeaconUUID)) {
                                        lastSeenBeacons.setUnknownID(sBeaconUUID, true);
                                    }
                                }
                            }
                        }
                    }
                } catch (java.lang.Error er) {
                    Log.i("Beacon", er.toString());
                }
            }
        }
    }

    /**
     * Returns true when the id is among BeaconController.allPdfId, starting a download-and-open
     * task if a product is found; otherwise resets the opening flag and returns false.
     */
    private boolean handleDownloadOpen(String sBeaconUUID) {
        if (BeaconController.allPdfId != null && BeaconController.allPdfId.size() > 0 && BeaconController.allPdfId.contains(sBeaconUUID)) {
            Product temporaryProduct = BeaconController.getNewInstance().getProductFromId(sBeaconUUID);
            if (temporaryProduct != null) {
                AutomaticDownloadTaskBeacon mAutomaticDownloadTaskBeacon = new AutomaticDownloadTaskBeacon(MobileReplicaActivity.this, temporaryProduct);
                mAutomaticDownloadTaskBeacon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return true;
        } else {
            BeaconController.isPdfOpenViaBeacon = false;
            return false;
        }
    }

    /**
     * Needs KitKat or later, no beacon filter, Bluetooth verified and coarse location granted;
     * otherwise nothing is set up and beaconManager stays null, which the lifecycle methods check
     * before use.
     */
    private void initBeacon() {
        // The checks below ask this activity (Bluetooth, location permission). With the beacon
        // filter, scans start from the filter button instead (BeaconsManager.startScan).
        BeaconsManager.setBeaconsManagerListener(this);
        if (!getResources().getBoolean(R.bool.support_beacon_filter) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (BeaconsManager.verifyBluetooth(this)) {
                if (BeaconsManager.checkLocationCoarsePermission()) {

                    this.beaconManager = BeaconManager.getInstanceForApplication(this);
                    // The default parsers are cleared so only the one layout below is parsed.
                    this.beaconManager.getBeaconParsers().clear();
                    this.beaconManager.getBeaconParsers().add((new BeaconParser()).setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                    this.beaconManager.setRegionStatePersistenceEnabled(true);
                    // Background scans last 10 seconds with 5-second pauses between them.
                    this.beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(10));
                    this.beaconManager.setBackgroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(5));
                    // Binding makes the library call onBeaconServiceConnect, where ranging starts.
                    this.beaconManager.bind(this);

                    BeaconManager.setDebug(true);
                    try {
                        // Applies the scan periods set above.
                        beaconManager.updateScanPeriods();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Built once for its side effect; later calls reuse it.
                    if (sBackgroundPowerSaver == null) {
                        sBackgroundPowerSaver = new BackgroundPowerSaver(this);
                    }
                }
            }
        }
    }

    @Override
    public void onLaunchEnableBluetoothRequest() {
        // Request code 1 is matched in onActivityResult, which starts beacon setup once Bluetooth
        // is on.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    /**
     * Returns true only when coarse location is already granted; otherwise asks for it, with an
     * explanation dialog first when the system advises one, and returns false. The answer arrives
     * in onRequestPermissionsResult with code 2.
     */
    @Override
    public boolean onCheckCoarseLocationPermission() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                new AlertDialog.Builder(MobileReplicaActivity.this).setTitle(R.string.permission_request)
                        .setMessage(R.string.permission_request_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MobileReplicaActivity.this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
            }

        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the GPS or network provider is on; otherwise offers the location settings
     * and sets mDirectToSettings so onResume retries.
     */
    @Override
    public boolean onCheckLocationProviderEnabled() {

        boolean flag = false;

        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

        try {
            if (service != null && (service.isProviderEnabled(LocationManager.GPS_PROVIDER) || service.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                flag = true;
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.enable_location_message)
                        .setPositiveButton(R.string.enable_location, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                                mDirectToSettings = true;
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return flag;
    }

    /**
     * Picks the nearest beacon and makes its id the list filter on the main thread, or reports
     * that none were found. The scan stops on the calling thread right after posting, before the
     * posted work may run.
     */
    @Override
    public void onBeaconsDetected(final Collection<Beacon> gBeacons) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gBeacons != null && gBeacons.size() > 0) {

                    String closerBeaconID = "";
                    Beacon closerBeacon = null;

                    for (Beacon temporaryBeacon : gBeacons) {
                        if (getResources().getBoolean(R.bool.support_beacon_filter)) {

                            // The id joins both identifiers, removes "0x" and upper-cases: id1
                            // "0xab" and id2 "5" give "AB5".
                            String currentBeaconID = (temporaryBeacon.getId1().toString() + temporaryBeacon.getId2().toString()).replace("0x", "").toUpperCase();
                            double currentDistance = temporaryBeacon.getDistance();

                            if (closerBeacon == null || closerBeacon.getDistance() > currentDistance) {
                                closerBeaconID = currentBeaconID;
                                closerBeacon = temporaryBeacon;
                            }
                        }
                    }

                    // Without the filter flag no beacon is chosen and the id stays "".
                    DataHolder.sBeaconId = closerBeaconID;

                    applyCurrentBeaconFilter();
                    updateBeaconIcon(false);

                } else {
                    new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.beacon_not_found)).show();
                }
            }
        });
        BeaconsManager.stopScan();
        BeaconsManager.sBeaconManager.unbind(this);
    }

    /**
     * Refreshes the current list page and its menu, then rebuilds the drawer.
     */
    public void refreshEdicolaScaffale() {
        if (isLibraryCurrentSection()) {
            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {
                fragment.refreshScaffale();
            }

            invalidateOptionsMenu();

            onEdicolaReloaded();
        } else if (isEdicolaCurrentSection()) {

            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

            if (fragment != null) {
                fragment.updateDataToShow();
            }

            invalidateOptionsMenu();

            onEdicolaReloaded();
        }
    }

    /**
     * Clears both section views and lists and rebuilds the drawer without committing a fragment;
     * section fields are kept, so their fragments are reused. Divider ids are reset to -1 since
     * their views are removed.
     */
    public void onEdicolaReloaded() {

        mAreaSectionId = -1;
        mLangSectionId = -1;

        if (mBottomSections != null) {
            mBottomSections.removeAllViews();
        }
        if (mDrawerSections != null) {
            mDrawerSections.removeAllViews();
        }
        if (mSectionList != null) {
            mSectionList.clear();
        }
        if (mBottomSectionList != null) {
            mBottomSectionList.clear();
        }

        initDrawer(false);
        handleSocial();
    }

    /**
     * Builds the social button once; nothing happens while a handler exists or when the stored
     * flag says no social table exists.
     */
    public void handleSocial() {

        if (socialHandler == null) {

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), MODE_PRIVATE);
            boolean result = sharedPref.getBoolean("SocialTableExist", false);

            if (result) {
                SocialItem[] socialItems = MobileReplicaController.getNewInstance().getSocial(this);

                // Only the single-item case sets up a button here.
                if (socialItems.length == 1) {
                    mSocialFABOne.setVisibility(View.VISIBLE);
                    mSocialFABMore.setVisibility(View.GONE);

                    mSocialFABOne.setImageResource(R.drawable.composer_icn_plus_normal);

                    final String title = socialItems[0].getDescr();
                    final String height = socialItems[0].getHeight();
                    final String width = socialItems[0].getWidth();
                    final String socialName = socialItems[0].getSocialName();

                    String htmlText;
                    boolean isWebPage;
                    // Determino se devo utilizzare il campo Url oppure Html
                    if (socialItems[0].getUrl().length() != 0) {
                        htmlText = socialItems[0].getUrl();
                        isWebPage = true;
                    } else {
                        htmlText = socialItems[0].getHtml();
                        isWebPage = false;
                    }
                    socialHandler = new SocialHandler(title, htmlText, width, height, isWebPage);

                    mSocialFABOne.setColorNormal(Color.parseColor(socialItems[0].getBackgroundColor()));
                    mSocialFABOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Offline, an alert naming the social service is shown instead of the
                            // dialog.
                            if (SocialHandler.isOnline(MobileReplicaActivity.this)) {
                                socialHandler.initDialog(MobileReplicaActivity.this);
                            } else {
                                socialHandler.initAlertDialog(MobileReplicaActivity.this, getString(R.string.no_internet_connection_social) + socialName + "!");
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true, after showing a message, when the EdicolaFragment page is downloading or
     * refreshing; other pages never block.
     */
    private boolean stopFilterAction() {

        if (isEdicolaCurrentSection()) {


            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {

                if (fragment.checkDownloadInProgress()) {
                    new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
                    return true;
                }

                if (fragment.isRefreshing()) {
                    Toast.makeText(MobileReplicaActivity.this, R.string.refresh_wait_text, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Acts as a toggle: with a beacon filter active it clears it and reapplies the empty filter,
     * otherwise it starts a scan unless filters are blocked.
     */
    private void handleBeaconsFilter() {

        if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
            DataHolder.sBeaconId = null;
            applyCurrentBeaconFilter();
            updateBeaconIcon(true);
        } else if (!stopFilterAction()) {
            BeaconsManager.startScan(this, this);
        }
    }

    /**
     * Passes the current beacon id, which may be null, to the shown list page as a BEACON filter.
     */
    private void applyCurrentBeaconFilter() {

        if (isLibraryCurrentSection()) {
            ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {
                fragment.handleFilters(DataHolder.sBeaconId, "BEACON");
            }
        } else if (isEdicolaCurrentSection()) {
            EdicolaFragment fragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
            if (fragment != null) {
                fragment.handleFilters(DataHolder.sBeaconId, "BEACON");
            }
        }
    }

    /**
     * true shows the idle icon, false the icon for an active filter; phones change the floating
     * button, other layouts the menu item, which needs mMenu set.
     */
    private void updateBeaconIcon(boolean mustDisable) {

        int beaconIconResId = mustDisable ? R.drawable.ic_filter_beacon : R.drawable.ic_filter_beacon_off;

        if (getResources().getBoolean(R.bool.is_phone)) {
            ((android.support.design.widget.FloatingActionButton) findViewById(R.id.beacon_filter_fab)).setImageResource(beaconIconResId);
        } else {
            mMenu.findItem(R.id.beacon_filter_item).setIcon(beaconIconResId);
            mMenu.findItem(R.id.beacon_filter_item).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registers the QR listener, then launches the scanner; the result returns through
     * onActivityResult. A validated "F:" value opens matching content and "A:" searches alarms, so
     * "F:123" passes "123" on; anything else is invalid.
     */
    private void handleQRFilter() {

        Callbacks.setQRCodeDetectorListener(new Callbacks.QRCodeDetector() {
            @Override
            public void onQRCodeDetected(String content) {

                String result = QRController.validateFilterQRCode(content);
                if (StringUtils.isNotEmpty(result)) {
                    if (result.startsWith("F:")) {
                        handleContentFilter(result);
                    } else if (result.startsWith("A:")) {
                        handleAlarmFilter(result);
                    } else {
                        handleQRFilterError(getString(R.string.qr_not_valid));
                    }
                } else {
                    handleQRFilterError(getString(R.string.qr_not_valid));
                }
            }
        });

        Common.launchQRScanner(this, getString(R.string.qr_scan_filter));
    }

    /**
     * Shows the message on the main thread with a retry that starts a new scan.
     */
    private void handleQRFilterError(final String message) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MobileReplicaDialog(MobileReplicaActivity.this,
                            message,
                            getString(R.string.retry),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    handleQRFilter();
                                }
                            },
                            getString(R.string.cancel),
                            null
                    ).show();
                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Hands the value after ":" to IssuesController.handleOpenFilter; false shows a not-found
     * dialog. When content is found from the EdicolaFragment page, the library is opened and moved
     * to the matching second level.
     */
    private void handleContentFilter(final String filter) {
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!IssuesController.handleOpenFilter(MobileReplicaActivity.this, StringUtils.substringAfter(filter, ":"), new Callbacks.FragmentNavigationListener() {
                        @Override
                        public void onGoToLibrarySection(String title) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (isLibraryCurrentSection()) {

                                        ScaffaleFragment fragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();

                                        if (fragment != null) {
                                            fragment.updateDetailDataToShow(false);
                                        }

                                    } else if (isEdicolaCurrentSection()) {

                                        // Captured before switching pages so the later
                                        // second-level call gets the issues present now.
                                        final Issue[] secondLevelIssues = DataHolder.mLibraryIssues;

                                        // Simulates a tap on the library section, which queues the
                                        // swap and closes the drawer.
                                        mMaterialSectionListener.onClick(mLibrarySection);

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Serves the queued swap directly after 100 ms
                                                // rather than waiting for the drawer's close
                                                // callback.
                                                mDrawerToggle.onDrawerClosed(null);
                                                mCurrentSection.select();

                                                ScaffaleFragment fragment = (ScaffaleFragment) mLibrarySection.getTargetFragment();
                                                if (fragment != null) {
                                                    fragment.goToSecondLevel(secondLevelIssues);
                                                }
                                            }
                                        }, 100);
                                    }
                                }
                            });
                        }
                    })) {
                        handleQRFilterError(getString(R.string.qr_no_content_found, getString(R.string.app_name)));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches full-text entries of type "ALARM" for the value after ":": none shows an error, one
     * opens its document directly, several open a result list outside the back stack.
     */
    private void handleAlarmFilter(final String filter) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MobileReplicaActivity context = MobileReplicaActivity.this;

                    ArrayList<FTS> result = (ArrayList) FTSController.searchWithType(context, StringUtils.substringAfter(filter, ":"), "ALARM");

                    if (result == null || result.size() == 0) {
                        handleQRFilterError(getString(R.string.qr_no_content_found, getString(R.string.app_name)));
                    } else if (result.size() == 1) {
                        // Tells the reader to skip its QR check for this opening.
                        PDFUtils.sJumpOpenQRValidation = true;
                        IssuesController.OpenPDF(context, result.get(0).getDocument(), result.get(0), null);
                    } else {

                        Intent intent = new Intent(MobileReplicaActivity.this, TagFilterResultDialog.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putParcelableArrayListExtra("RESULT_LIST", result);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null while a check runs; onPostExecute clears it, so at most one check runs at a time.
     */
    private CheckIssuesTask mCheckIssuesTask;

    /**
     * Starts a background check only with a logged-in user, a device connection and no check
     * already running.
     */
    private void startIssuesCheck() {
        if (!StringUtils.isNotEmpty(DataHolder.mUser) || !SettingsController.isIndustrialDeviceConnected(MobileReplicaActivity.this, MobileReplicaController.enableWiFiSync) || mCheckIssuesTask != null) {
            return;
        }

        mCheckIssuesTask = new CheckIssuesTask();
        mCheckIssuesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Read by onPrepareOptionsPanel to show the spinner; set and cleared by CheckIssuesTask.
     */
    boolean showSpinner = false;
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Background issues check: shows the spinner, re-checks login and connection, activates the
     * app if no base URL is known, validates the server, probes its languages endpoint, and then
     * checks issues to download. Its Boolean result is not read.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckIssuesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            showSpinner = true;
            invalidateOptionsMenu();
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            if (!StringUtils.isNotEmpty(DataHolder.mUser) || !SettingsController.isIndustrialDeviceConnected(MobileReplicaActivity.this, MobileReplicaController.enableWiFiSync)) {
                // Conditions may have changed since startIssuesCheck, so they are checked again
                // off the main thread.
                return true;
            }

            if (StringUtils.isEmpty(DataHolder.mBaseUrl)) {
                MobileReplicaController.getNewInstance().activateApp(MobileReplicaActivity.this);
            }

            MobileReplicaController.getNewInstance().validateServerAddress(MobileReplicaActivity.this);
            if (WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + "downloadLanguages") == null) {
                // A null stream from the languages endpoint ends the check before any issue is
                // checked.
                return false;
            }

            IssuesController.checkIssuesToDownload(MobileReplicaActivity.this, DataHolder.mUser, true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showSpinner = false;
            invalidateOptionsMenu();
            // Cleared last so a new check can start after this one ends.
            mCheckIssuesTask = null;
        }
    }
}
