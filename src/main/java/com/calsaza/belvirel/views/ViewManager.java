/*
 * Drives navigation for the main screen. Drawer taps arrive at onItemClick and pass through
 * selectItem to showFragment, which maps a drawer position to a screen, swaps the content of
 * mainView, adjusts the torch and toolbar, then records the outcome with setAsSelected. Each
 * screen other than translate removes the view with id fragmentLayout from mainView and adds the
 * new fragment's view; the translate screen removes it and leaves MainActivity to reload the main
 * view. currentSelectedPosition is the shared state, and positions 2 and 6 can record a position
 * other than the one tapped. Popups are DimScreenDialogs built from inflated layouts.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calsaza.belvirel.InventoryManager;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.fragments.AboutFragment;
import com.calsaza.belvirel.views.fragments.FavoritesFragment;
import com.calsaza.belvirel.views.fragments.FeedbackFragment;
import com.calsaza.belvirel.views.fragments.HelpFragment;
import com.calsaza.belvirel.views.fragments.HistoryFragment;
import com.calsaza.belvirel.views.fragments.TesterFragment;
import com.calsaza.belvirel.views.fragments.UpgradeFragment;

public class ViewManager implements ListView.OnItemClickListener{

    private static final String TAG = ViewManager.class.getName();

    private MainActivity mainActivity;
    private InventoryManager invMgr;
    /**
     * -1 means nothing is selected yet, so the first selectItem call can never match it and always
     * shows a screen.
     */
    private int currentSelectedPosition = -1;
    private Context context = MainActivity.getAppContext();
    private LayoutInflater inflater;
    /**
     * Loaded once from the asset path in R.string.font_light and reused for the title, body and OK
     * text of the tester free-time popup.
     */
    private Typeface sysFontLight;
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    /**
     * Drawer labels indexed by drawer position; read only for the log line in selectItem.
     */
    private String[] navDrawerItems;

    public ViewManager(MainActivity mainActivity, InventoryManager invMgr,
                       ListView drawerList, DrawerLayout drawerLayout){
        this.mainActivity = mainActivity;
        this.invMgr = invMgr;
        inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        sysFontLight = Typeface.createFromAsset(context.getAssets(), context
                .getString(R.string.font_light));
        this.drawerList = drawerList;
        this.drawerLayout = drawerLayout;
        navDrawerItems = MainActivity.getRes().getStringArray(R.array.nav_drawer_items);
    }

    public int getCurrentSelectedPosition(){
        return currentSelectedPosition;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    /**
     * force skips the same-position check in selectItem(int), so the current screen is rebuilt
     * even when it is already selected.
     */
    public void selectItem(int position, boolean force){
        if(force) {
            showFragment(position);
        }
        else {
            selectItem(position);
        }
    }

    public void selectItem(int position){
        // The label lookup comes first, so a position outside the label array throws
        // ArrayIndexOutOfBoundsException before any state changes.
        Log.i(TAG, "Selected nav drawer item: " + navDrawerItems[position]);
        // Tapping the item that is already selected only closes the drawer and leaves the current
        // screen as it is.
        if(position == currentSelectedPosition){
            drawerLayout.closeDrawer(drawerList);
        }
        else {
            showFragment(position);
        }
    }

    public boolean isMenuOpen(){
        return drawerLayout.isDrawerOpen(drawerList);
    }

    public void closeMenu(){
        if(isMenuOpen()) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    private void showFragment(int position){
        // Leaving the translate screen (position 0) for another position turns the torch off. In
        // every other case, such as going back to 0 or moving between two other screens, the torch
        // is turned back on when isTorchWasOn reports it had been on. Example: current 0, tapped 3
        // gives torch off; current 3, tapped 0 with the torch on before gives torch on.
        if(position != 0 && currentSelectedPosition == 0){
            if(mainActivity.getCameraPreview() != null) {
                mainActivity.getCameraPreview().turnTorchOff();
            }
        }
        else {
            if(mainActivity.getCameraPreview() != null &&
                    mainActivity.getCameraPreview().isTorchWasOn()) {
                mainActivity.getCameraPreview().turnTorchOn();
            }
        }

        switch (position){
            case 0:
                showTranslateFragment();
                break;

            case 1:
                showUpgradeFragment(false);
                break;

            // Position 2 is never recorded. With promo time active it shows translate and records
            // 0; otherwise it opens Upgrade with the promo prompt and records 1.
            case 2:
                if(invMgr.isUsingPromoTime()){
                    showTranslateFragment();
                    position = 0;
                }
                else{
                    showUpgradeFragment(true);
                    position = 1;
                }
                break;

            case 3:
                showHistoryFragment();
                break;

            case 4:
                showFavoritesFragment();
                break;

            case 5:
                showFeedbackFragment();
                break;

            case 6:
                // The survey opens only when online, not already a tester and not opted out. Each
                // other case shows a popup and keeps the previous position, so setAsSelected
                // re-marks the item that was already selected.
                if(!Utils.isNetworkConnected()){
                    showNoNetworkPopup();
                    position = currentSelectedPosition;
                }
                else if(invMgr.isTester()){
                    showTesterOptOutPopup();
                    position = currentSelectedPosition;
                }
                else if(invMgr.didTesterOptOut()){
                    showTesterAlreadyOptedOut();
                    position = currentSelectedPosition;
                }
                else{
                    showTesterFragment();
                }
                break;

            case 7:
                showAboutFragment();
                break;

            case 8:
                showHelpFragment();
                break;

            // An unmapped position shows nothing new but is still recorded and checked by
            // setAsSelected.
            default:
                break;
        }

        // Runs after the switch so it records any position remapped above rather than the one
        // tapped.
        setAsSelected(position);
    }

    /**
     * Records the position, checks and scrolls to it in the list, redraws the rows so the new
     * position is highlighted, then closes the drawer.
     */
    private void setAsSelected(int position){
        currentSelectedPosition = position;
        drawerList.setItemChecked(position, true);
        mainActivity.getNavDrawerAdapter().notifyDataSetChanged();
        drawerList.setSelection(position);
        drawerLayout.closeDrawer(drawerList);
    }

    // Goes to the Translate fragment
    public void showTranslateFragment(){
        // Reloads the main view, the path showFragment takes for position 0.
        showTranslateFragment(true);
    }
    public void showTranslateFragment(boolean reloadMainView){

        // Reset Toolbar

        toggleActionBarButtonsVis(true);
        // "BELVIREL" (any case) makes setActionBarTitle show the logo image instead of the text
        // title.
        setActionBarTitle("BELVIREL");

        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);

        // With a reload, MainActivity rebuilds the main view and the caller records the selection.
        // Without one, the current main view is kept and position 0 is recorded here, which also
        // closes the drawer.
        if(reloadMainView) {
            mainActivity.loadMainViewDynamic();
        }
        else{
            setAsSelected(0);
        }
        // Marks the translate screen as visible again, the counterpart of
        // setTranslateFragmentIsHidden.
        mainActivity.getCameraPreview().setIsTranslateFragmentShown(true);
    }

    // Goes to the Upgrade fragment
    public void showUpgradeFragment(boolean showPromoPrompt){

        // Like the other screen methods: log an analytics event, hide the translate-only toolbar
        // buttons, save the log and flag translate as hidden, build a fresh fragment, replace the
        // fragmentLayout view in mainView with the fragment's view, then set the toolbar title.
        FlurryAgent.logEvent("Upgrade View");

        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        final UpgradeFragment cFragment = new UpgradeFragment(mainActivity, invMgr);
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("Upgrade");

        // The prompt is posted 250 ms later on a Handler bound to the calling thread, so it runs
        // after this method returns and the new view has been added. When offline, the no-network
        // popup shows instead and the prompt never appears.
        if(showPromoPrompt) {
            if (!Utils.isNetworkConnected()) {
                showNoNetworkPopup();
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cFragment.showPromoPrompt();
                    }
                }, 250);
            }
        }
    }

    // Goes to the History fragment
    public void showHistoryFragment(){
        FlurryAgent.logEvent("History View");
        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        // Reads the translation log from file after setTranslateFragmentIsHidden has just saved
        // it, so when a camera preview exists, history includes the latest translations.
        HistoryFragment cFragment = new HistoryFragment(
                mainActivity.getTranslationLogFromFile());
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("History");
    }

    // Goes to the Favorites fragment
    public void showFavoritesFragment(){
        FlurryAgent.logEvent("Favorites View");
        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        FavoritesFragment cFragment = new FavoritesFragment();
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("Favorites");
    }

    // Goes to the Feedback fragment
    public void showFeedbackFragment(){
        FlurryAgent.logEvent("Feedback View");
        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        FeedbackFragment cFragment = new FeedbackFragment(mainActivity);
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("Feedback");
    }

    // Goes to the Tester Survey fragment
    public void showTesterFragment(){
        FlurryAgent.logEvent("Survey View");
        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        TesterFragment cFragment = new TesterFragment(invMgr, this, mainActivity);
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("Tester Survey");
    }

    // Goes to the 'About' fragment
    public void showAboutFragment(){
        FlurryAgent.logEvent("About View");
        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        AboutFragment cFragment = new AboutFragment();
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("About");
    }

    // Goes to the 'Help' fragment
    public void showHelpFragment(){
        // The help screen is logged as "Guide View" and titled "Guide".
        FlurryAgent.logEvent("Guide View");
        toggleActionBarButtonsVis(false);
        setTranslateFragmentIsHidden();

        HelpFragment cFragment = new HelpFragment();
        RelativeLayout fl = (RelativeLayout) mainActivity.findViewById(R.id.mainView);
        RelativeLayout frame = (RelativeLayout) mainActivity.findViewById(R.id.fragmentLayout);
        fl.removeView(frame);
        fl.addView(cFragment.getView());

        setActionBarTitle("Guide");
    }

    // Shows the "No Internet connection" popup
    public void showNoNetworkPopup(){
        // Inflated without a parent; the dialog shows the layout, and its OK view is passed to
        // setDismissButton.
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.no_internet_popup, null);

        // Instantiate the popup
        final DimScreenDialog popup = new DimScreenDialog(mainActivity, layout);

        // Add button handlers
        TextView okButton = (TextView)layout.findViewById(R.id.noInternetPopupOK);
        popup.setDismissButton(okButton);

        popup.show();
    }

    // Shows the "No Camera" popup
    public void showNoCameraPopup(){
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.no_camera_permission, null);

        // Instantiate the popup
        final DimScreenDialog popup = new DimScreenDialog(mainActivity, layout);
        TextView okButton = (TextView)layout.findViewById(R.id.ok);
        popup.setDismissButton(okButton);
        popup.show();
    }

    // Shows the "Free Time" popup
    public void showTesterFreeTimePopup(){

        // Reuses the no-internet layout and replaces its title, body text and fonts. Unlike the
        // other popups, the OK view gets its own click handler instead of setDismissButton.
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.no_internet_popup, null);

        // Instantiate the popup
        final DimScreenDialog popup = new DimScreenDialog(mainActivity, layout);

        TextView t = (TextView)layout.findViewById(R.id.noInternetPopupTitle);
        t.setTypeface(sysFontLight, Typeface.BOLD);
        t.setText(R.string.tester_free_time_title_text);

        t = (TextView)layout.findViewById(R.id.noInternetPopupBody);
        t.setTypeface(sysFontLight);
        t.setText(R.string.tester_free_time_body_text);

        t = (TextView)layout.findViewById(R.id.noInternetPopupOK);
        t.setTypeface(sysFontLight, Typeface.BOLD);

        // Add button handlers
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the translate screen before dismissing. If translate is already
                // selected, selectItem only closes the drawer.
                selectItem(0);
                popup.dismiss();
            }
        });
        popup.show();
    }

    // Shows the "Tester Already Opted Out" popup
    public void showTesterAlreadyOptedOut(){
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.tester_ended_popup, null);

        // Instantiate the popup
        final DimScreenDialog popup = new DimScreenDialog(mainActivity, layout);

        TextView okButton = (TextView)layout.findViewById(R.id.testerEndedPopupOk);
        popup.setDismissButton(okButton);

        popup.show();
        // Refreshes the drawer label after showing the popup so item 6 matches the current tester
        // state.
        updateTesterMenuText();
    }

    // Shows the "Opt-out of Tester" popup
    public void showTesterOptOutPopup(){

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.tester_opt_out_popup, null);

        // Instantiate the popup
        final DimScreenDialog popup = new DimScreenDialog(mainActivity, layout);

        // Yes button
        TextView yes = (TextView)layout.findViewById(R.id.testerOptOutPopupYes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opting out comes before the label refresh, so updateTesterMenuText reads the new
                // isTester value.
                invMgr.optOutBetaTester();
                updateTesterMenuText();
                popup.dismiss();
            }
        });

        // Cancel button
        TextView cancel = (TextView)layout.findViewById(R.id.testerOptOutPopupCancel);
        popup.setDismissButton(cancel);

        popup.show();
    }

    // Changes the text of the Tester menu option.
    // Either "Become a Tester" or "Tester Opt Out"
    public void updateTesterMenuText(){
        String testerButtonText;
        // The label follows invMgr.isTester() at the time of the call: opt-out text for a tester,
        // otherwise the text for becoming one.
        if(invMgr.isTester()) {
            testerButtonText = context.getResources().getString(R.string.tester_opt_out);
        }
        else{
            testerButtonText = context.getResources().getString(R.string.become_a_tester);
        }
        // Index 6 is the tester entry that showFragment handles. notifyDataSetChanged redraws the
        // list so the new title appears.
        mainActivity.getNavDrawerItems().get(6).setTitle(testerButtonText);
        mainActivity.getNavDrawerAdapter().notifyDataSetChanged();
    }

    // Shows or hides all the action bar buttons depending on fragment being shown
    private void toggleActionBarButtonsVis(boolean show){
        // Only the translate screen shows the globe and orientation-lock buttons. Each is skipped
        // when the toolbar, its menu or the item cannot be found.
        Toolbar tb = (Toolbar) mainActivity.findViewById(R.id.toolbar);
        if(tb != null && tb.getMenu() != null) {
            // Globe button
            MenuItem item = tb.getMenu().findItem(R.id.globeButton);
            if(item != null){
                item.setVisible(show);
            }
            // Rotate button
            MenuItem rotateItem = tb.getMenu().findItem(R.id.lockOrientationBtn);
            if(rotateItem != null){
                rotateItem.setVisible(show);
            }
        }
    }

    // Sets the title in the action bar
    private void setActionBarTitle(String t){

        Toolbar tb = (Toolbar) mainActivity.findViewById(R.id.toolbar);
        BelvirelTextView title = null;
        // The title view is looked up only when the toolbar and its menu exist; otherwise title
        // stays null and only the logo visibility is attempted.
        if(tb != null && tb.getMenu() != null) {
            title = (BelvirelTextView) mainActivity.findViewById(R.id.toolbarText);
        }
        // For the "BELVIREL" title the text view is hidden but still set, so it holds the current
        // title.
        if(t.equalsIgnoreCase("BELVIREL")){
            showBelvirelTitleInToolbar(true);
            if(title != null){
                title.setVisibility(View.GONE);
                title.setText(t);
            }
        }
        else{
            showBelvirelTitleInToolbar(false);
            if(title != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(t);
            }
        }
    }

    private void showBelvirelTitleInToolbar(boolean show){
        Toolbar tb = (Toolbar) mainActivity.findViewById(R.id.toolbar);
        if(tb != null && tb.getMenu() != null) {
            ImageView titleImage = (ImageView) mainActivity.findViewById(R.id.actionbarTitle);
            if(titleImage != null) {
                if (show) {
                    titleImage.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE, so the logo keeps its space in the toolbar
                    // layout while a text title is shown.
                    titleImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void setTranslateFragmentIsHidden(){
        // The log is saved before the flag changes, and only when a camera preview exists; without
        // one, neither step happens and the later history read gets whatever the file already
        // holds.
        if(mainActivity.getCameraPreview() != null) {
            mainActivity.saveTranslationLogToFile(mainActivity.getCameraPreview().getTranslationLog());
            mainActivity.getCameraPreview().setIsTranslateFragmentShown(false);
        }
    }
}
