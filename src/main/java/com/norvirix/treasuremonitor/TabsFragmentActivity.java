/*
 * Hosts the graphics, remote-control and app-config tabs in a TabHost and restores saved
 * preferences at startup. onCreate reads the stored language and chart type from files, builds the
 * tabs, then gives one Detector to both the graphics and remote-control tabs. Tab switches go
 * through onTabChanged, which detaches the previous fragment and, in one transaction, attaches or
 * creates the next one. It also stops any sound from the shared static Player. The selected tab
 * tag is kept across recreation in the saved-instance bundle.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class TabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
    TabHost mTabHost;
    /**
     * Keyed by the same tag strings given to each TabSpec, so onTabChanged can map the tag it
     * receives back to its TabInfo.
     */
    HashMap<String, TabInfo> mapTabInfo = new HashMap<>();
    static final int GRAPHICS_TAB = 0, APP_CONFIG_TAB = 1, REMOTE_CONTROL_TAB = 2;
    /**
     * Index of the current tab, recomputed in onTabChanged from the fragment class; it starts at
     * GRAPHICS_TAB because initialiseTabHost shows that tab first.
     */
    int lastTab = GRAPHICS_TAB;

    /**
     * Tab whose fragment is currently attached; it is null until the first onTabChanged, so that
     * call has nothing to detach.
     */
    TabInfo mLastTab;
    /**
     * Static and shared across instances; it is set through setPlayer and stopped whenever the
     * visible tab changes.
     */
    static Player player;

    /**
     * Pairs a tab tag with the fragment class to create and the arguments to pass it; the fragment
     * itself is filled in by addTab from the fragment manager, or created on first selection.
     */
    private class TabInfo {
        private String tag;
        private Class<?> clss;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_layout);
        File file;
        try {
            file = FileWriterReader.getFile(getApplicationContext(),
                    Language.LANGUAGE_FILE);
            // Only the first character of the file is read: '0', '1' and '2' pick Portuguese,
            // English and Spanish, and any other character or a read failure falls back to
            // Portuguese.
            switch (FileWriterReader.readCharAt(file, 0, 0)) {
                case '0':
                    Language.setLanguage(getApplicationContext(), Language.PORTUGUESE);
                    break;
                case '1':
                    Language.setLanguage(getApplicationContext(), Language.ENGLISH);
                    break;
                case '2':
                    Language.setLanguage(getApplicationContext(), Language.SPANISH);
                    break;
                default:
                    Language.setLanguage(getApplicationContext(), Language.PORTUGUESE);
                    break;
            }
        } catch (IOException e) {
            Language.setLanguage(getApplicationContext(), Language.PORTUGUESE);
        }
        try {
            // The first character of the chart file is passed unchanged to setChartType; if the
            // file can't be read, CHART1 is used instead.
            file = FileWriterReader.getFile(getApplicationContext(), TabAppConfig.CHART_FILE);
            char chartType = FileWriterReader.readCharAt(file, 0, 0);
            TabAppConfig.setChartType(getApplicationContext(), chartType);
        } catch (IOException e) {
            TabAppConfig.setChartType(getApplicationContext(), TabAppConfig.CHART1);
        }
        // Language is chosen above, before this call reads Language.Charts, Language.Control and
        // Language.Config as tab labels.
        initialiseTabHost(savedInstanceState);
        // Runs after the listener is installed, so selecting the saved tag goes through
        // onTabChanged and swaps the fragment.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        // One Detector instance is shared by the graphics and remote-control tabs.
        Detector detector = new Detector();
        TabGraphics.setDetector(detector);
        TabRemoteControl.setDetector(detector);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under "tab" and read back in onCreate to reselect the same tab after recreation.
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    private void initialiseTabHost(Bundle args) {
        mTabHost = findViewById(android.R.id.tabhost);
        // setup() must be called on a TabHost found by id before tabs can be added to it.
        mTabHost.setup();
        mTabHost.getTabWidget().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        TabInfo tabinfo;
        tabinfo = new TabInfo("TabGraphics", TabGraphics.class, args);
        addTab(this, mTabHost, mTabHost.newTabSpec("TabGraphics").
                setIndicator(Language.Charts), tabinfo);
        mapTabInfo.put(tabinfo.tag, tabinfo);

        tabinfo = new TabInfo("TabRemoteControl", TabRemoteControl.class, args);
        addTab(this, mTabHost, mTabHost.newTabSpec("TabRemoteControl").
                setIndicator(Language.Control), tabinfo);
        mapTabInfo.put(tabinfo.tag, tabinfo);

        tabinfo = new TabInfo("TabAppConfig", TabAppConfig.class, args);
        addTab(this, mTabHost, mTabHost.newTabSpec("TabAppConfig").
                setIndicator(Language.Config), tabinfo);
        mapTabInfo.put(tabinfo.tag, tabinfo);

        // Called directly, before the listener is set, so the graphics fragment is attached at
        // startup while mLastTab is still null.
        onTabChanged("TabGraphics");
        mTabHost.setOnTabChangedListener(this);
    }

    private static void addTab(TabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Each tab's own content is an empty zero-size view from TabFactory; the visible fragment
        // goes into R.id.realtabcontent instead.
        tabSpec.setContent(activity.new TabFactory(activity));
        String tag = tabSpec.getTag();
        // After recreation the fragment manager may already hold a fragment with this tag. It is
        // detached here so only the tab chosen by onTabChanged shows, and it is reused rather than
        // creating a second instance.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            // Runs the detach at once, so fragment state is settled before the tab is added.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        TabInfo tabinfo = mapTabInfo.get(tag);
        // Reselecting the current tab does nothing. An unknown tag gives null, which detaches the
        // current fragment and attaches none.
        if (mLastTab != tabinfo) {
            if (player != null) {
                player.stopSound();
            }
            FragmentTransaction fragTransaction =
                    getSupportFragmentManager().beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                fragTransaction.detach(mLastTab.fragment);
            }
            if (tabinfo != null) {
                if (tabinfo.fragment == null) {
                    // The first selection of a tab creates its fragment from the class name and
                    // args. It is added under the tab tag, which is the tag addTab searches for
                    // after recreation.
                    tabinfo.fragment = Fragment.instantiate(this,
                            tabinfo.clss.getName(), tabinfo.args);
                    fragTransaction.add(R.id.realtabcontent,
                            tabinfo.fragment, tabinfo.tag);
                } else {
                    fragTransaction.attach(tabinfo.fragment);
                }
            }
            mLastTab = tabinfo;
            if(mLastTab!=null) {
                // Compared by class name. For example, TabRemoteControl gives REMOTE_CONTROL_TAB
                // (2), while any class other than the graphics and remote-control ones counts as
                // APP_CONFIG_TAB (1).
                if (mLastTab.clss.getName().equals(TabGraphics.class.getName())) {
                    lastTab = GRAPHICS_TAB;
                } else if (mLastTab.clss.getName().equals(TabRemoteControl.class.getName())) {
                    lastTab = REMOTE_CONTROL_TAB;
                } else {
                    lastTab = APP_CONFIG_TAB;
                }
            }
            fragTransaction.commit();
            // Applies the detach and attach immediately instead of leaving them queued for later
            // on the main thread.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    class TabFactory implements TabHost.TabContentFactory {
        private final Context context;

        public TabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public static void setPlayer(Player player){
        TabsFragmentActivity.player = player;
    }
}
