/*
 * Shows a tab strip whose titles depend on the requested page ("BMS", "MCU", "VCM", "Car", "Fault"
 * or "Settings") and on AppConstant.CARTYPE, and places a child fragment in the frame for the
 * chosen tab. onCreateView reads the arguments, builds the tabs, shows the first child and then
 * attaches the selection listener. Every later switch goes through setCurrentTabFragment, which
 * records the position, page and titles and reports them to the hosting activity. Static pause and
 * resume flags, shared with SubHome, make a return to the app rebuild the current child once, but
 * only when no FileWrite download is in progress.
 */
package com.cc.ccdtdiagapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ecu.EcuFragment;
import com.cc.ccdtdiagapp.ui.faults.FaultFragment;
import com.cc.ccdtdiagapp.ui.settings.SettingsFragment;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class ContainerFragment extends Fragment {
    /**
     * Titles of the tab set shown last. They are kept with currentPosition and currentPage so that
     * onResume can rebuild the same child.
     */
    private String[] currentTitle;
    private TabLayout simpleTabLayout;
    /**
     * Starts at 0, so a fresh instance opens on its first tab unless it was opened from the share
     * page.
     */
    private int currentPosition;
    private String currentPage;
    /**
     * Set in onAttach. setCurrentTabFragment calls it without a null check, so the host activity
     * must implement SendPageNumber.
     */
    private SendPageNumber pageNumberListener;
    interface SendPageNumber {
        public void sendPageNumber(int position, String pageName);
    }

    /**
     * Read only when isFromShare is true.
     */
    private int lastPositionFromShare;
    private boolean isFromShare = false;

    public ContainerFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so the value is shared by every instance and is also read and written by SubHome.
     */
    public static boolean isContainerPaused = false;
    public static boolean isContainerResumed = false;

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold. Both flags are cleared here, so one return to the app
        // triggers at most one rebuild, even when the download check below skips it.
        if (isContainerPaused && SubHome.isAppResumed) {
            isContainerPaused = false;
            SubHome.isAppResumed = false;
            isContainerResumed = true;
            if(FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.NONE)
            setCurrentTabFragment(currentPosition, currentPage, currentTitle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause during a download leaves the flag false, so the next resume does not rebuild the
        // child.
        if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.NONE)
            isContainerPaused = true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        simpleTabLayout = view.findViewById(R.id.simpleTabLayout);
        Bundle bundle = getArguments();
        // Used only when there are no arguments. If the bundle has no "homepage" entry, getString
        // returns null and requireNonNull throws.
        String home = "BMS";

        if (bundle != null) {
            home = bundle.getString("homepage");
            isFromShare = bundle.getBoolean("fromSharePage", false);
            if(isFromShare) {
                // Falls back to 0 when "position" is absent.
                lastPositionFromShare = bundle.getInt("position");
            }
        }
        Objects.requireNonNull(home);
        createTabs(home);
        return view;
    }

    private void createTabs(@NonNull String curPage) {
        // A page that matches no case adds no tabs, and the tabTitles lookup in
        // setCurrentTabFragment then fails for any position.
        String[] tabTitles = new String[]{};
        switch (curPage) {
            case "BMS":
                // FLAGolf and CRU_LA get a single "Usage" tab.
                tabTitles = (AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) ? new String[]{"Usage"} : AppConstant.bmsTitles;
                addTabTitle(tabTitles);
                break;
            case "MCU":
                tabTitles = AppConstant.mcuTitles;
                addTabTitle(tabTitles);
                break;
            case "VCM":
                tabTitles = AppConstant.vcmTitles;
                addTabTitle(tabTitles);
                break;
            case "Car":
                tabTitles = AppConstant.CARTYPE.equals(AppConstant.CRU_LA) ? new String[]{"Details", "About", "Active Config", "Usage", "Factory Config", "EPS"} : AppConstant.carTitles;
                addTabTitle(tabTitles);
                break;
            case "Fault":
                tabTitles = AppConstant.faultTitles;
                addTabTitle(tabTitles);
                break;
            case "Settings":
                if(AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.Tabasco) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA)){
                    // Once the settings are finalized, the "Finalize Settings" tab is dropped. For
                    // example, a finalized FLAGolf shows two tabs.
                    tabTitles = PrefManager.isFinalized() ? new String[]{"CCDT Settings", "High Speed Enable"} :  new String[]{"CCDT Settings", "High Speed Enable", "Finalize Settings"};
                } else {
                    tabTitles = PrefManager.isFinalized() ? new String[]{"CCDT Settings", "High Speed Enable", "Car Time"} : AppConstant.settingsTitles;
                }
                addTabTitle(tabTitles);
                break;
        }
        // The share path opens the position passed in the arguments. Otherwise the kept
        // currentPosition is used.
        if (isFromShare) {
            setCurrentTabFragment(lastPositionFromShare, curPage, tabTitles);
            TabLayout.Tab tabAt = simpleTabLayout.getTabAt(lastPositionFromShare);
            if (tabAt != null) {
                tabAt.select();
            }
        } else {
            setCurrentTabFragment(currentPosition, curPage, tabTitles);
            // A view made anew for this fragment shows the kept position, so its tab is selected too.
            TabLayout.Tab tabAt = simpleTabLayout.getTabAt(currentPosition);
            if (tabAt != null) {
                tabAt.select();
            }
        }
        // tabTitles is reassigned in the switch, so the anonymous listener needs this final copy.
        String[] finalTabTitles = tabTitles;
        // The listener is attached after the initial tab selection, so selecting the
        // position above does not replace the child fragment a second time.
        simpleTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CCDTDiagApp.hideKeyboard(getActivity());
                SubHome activity = (SubHome) requireActivity();
                activity.leftScrollDisable();
                setCurrentTabFragment(tab.getPosition(), curPage, finalTabTitles);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab replaces the child with a new instance, which acts as a
            // reload.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                CCDTDiagApp.hideKeyboard(getActivity());
                SubHome activity = (SubHome) requireActivity();
                activity.leftScrollDisable();
                setCurrentTabFragment(tab.getPosition(), curPage, finalTabTitles);
            }
        });
    }

    private void addTabTitle(String[] tabTitles) {
        for (String title : tabTitles) {
            simpleTabLayout.addTab(simpleTabLayout.newTab().setText(title));
        }
    }

    /**
     * The same position reloads the child with the fault titles. Any other position selects the
     * tab, and the listener then loads it using this fragment's own page and titles.
     */
    public void setCurrentFragment(int position) {
        if (currentPosition == position)
            setCurrentTabFragment(position, "Fault", AppConstant.faultTitles);
        else {
            TabLayout.Tab tabAt = simpleTabLayout.getTabAt(position);
            if (tabAt != null) {
                tabAt.select();
            }
        }
    }

    /**
     * The parameters shadow the fields. The fields are updated only at the end, through this.
     */
    private void setCurrentTabFragment(int currentPosition, String currentPage, String[] tabTitles) {
        Fragment fragment;
        switch (currentPage) {
            case "Fault":
                // For the fault page, "ActiveFault" is stored under "ResponseFor" before the
                // fragment is created.
                PrefManager.setStringDefaults("ResponseFor", "ActiveFault", CCDTDiagApp.getAppContext());
                fragment = new FaultFragment();
                break;
            case "Settings":
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new EcuFragment();
                break;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        Bundle args = new Bundle();
        args.putString("pageName", currentPage);
        args.putString("pageNo", currentPosition + "");
        // currentPosition must be a valid index into tabTitles, or this throws before any
        // transaction starts.
        args.putString("title", tabTitles[currentPosition]);
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit only schedules the replacement. The fields and the listener call below run before
        // the new child is attached.
        fragmentTransaction.commit();
        this.currentPosition = currentPosition;
        this.currentPage = currentPage;
        this.currentTitle = tabTitles;
        pageNumberListener.sendPageNumber(currentPosition, currentPage);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the activity does not implement SendPageNumber, the cast fails. A new
            // ClassCastException with a generic message is thrown without the original as its
            // cause.
            pageNumberListener = (SendPageNumber) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }
}
