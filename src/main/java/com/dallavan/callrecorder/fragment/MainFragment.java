/*
 * Builds the app's main screen: a toolbar with format, bitrate and search actions, a navigation
 * drawer with the recording switch and menu links, and a four-tab pager of call-list fragments.
 * Recording settings live in the default shared preferences under "format_type", "bitrate",
 * "bitrate_value" and "enable_record", and the recording switch sends start or stop actions to
 * CallRecorderService. A broadcast receiver, registered in onCreate and removed in onDestroy,
 * reloads the visible list when a recording finishes. Up to four promoted apps fill fixed view
 * slots, first from a private cache file and then from a background download that rewrites that
 * cache.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.core.DialogUtils;
import com.dallavan.callrecorder.model.AppInfo;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.view.ToastHelper;
import com.bumptech.glide.Glide;
import com.superfeedbackforyou.media.callrecorder.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class MainFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Page indexes double as tab positions, as indexes into tabIcons and pageTitles, and as the
     * item ids in the pager's fragment tags.
     */
    public static final int PAGE_ALL_CALLS = 0;
    public static final int PAGE_INCOMING = 1;
    public static final int PAGE_OUTGOING = 2;
    public static final int PAGE_FAVORITE = 3;
    public static final int PAGE_COUNT = 4;

    /**
     * Broadcast action that makes the visible call list reload; the receiver below only refreshes
     * the page currently shown.
     */
    public static final String ACTION_FINISH_RECORD = "com.dallavan.callrecord.FINISH_RECORD";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SharedPreferences prefs;
    private SwitchCompat recordSwitch;
    private MenuItem formatItem;
    private String[] pageTitles;
    /**
     * Icons are listed in the order of the PAGE_ constants, so index i is the icon of tab i.
     */
    private int[] tabIcons = {
            R.drawable.ic_home_black_24dp, R.drawable.ic_incoming_calls,
            R.drawable.ic_outgoing_calls, R.drawable.ic_favorites
    };
    private FinishRecordReceiver finishReceiver;
    /**
     * Name of the cache file in the app's private files directory, one JSON object per line.
     */
    private String moreAppFile = "moreApp.txt";

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and titles are loaded in onCreate, before onViewCreated reads them in
        // initToolbar and the page listener.
        prefs = CallUtils.getDefaultPrefs(getActivity());
        pageTitles = getResources().getStringArray(R.array.titles);

        // register receiver
        IntentFilter filter = new IntentFilter(ACTION_FINISH_RECORD);
        finishReceiver = new FinishRecordReceiver();
        // Registered against the activity here and unregistered in onDestroy; the two calls must
        // stay paired, or the receiver is leaked or unregistered twice.
        getActivity().registerReceiver(finishReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initDrawer(view);
        initTabs(view);
        // When recording is off, the user is asked to turn it on each time the view is created;
        // the dialog cannot be dismissed without choosing.
        if (!prefs.getBoolean("enable_record", false))
            confirmRecordToggle(true);
        // more apps
        loadMoreApps();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.action_format:
                // Changing the format also resets the stored bitrate, because each format has its
                // own bitrate list.
                showFormatDialog();
                break;
            case R.id.action_bitrate:
                // The bitrate list shown depends on the stored format, so it always matches the
                // current format.
                showBitrateDialog(getBitrateArrayRes());
                break;
            case R.id.action_search:
                addFragment(SearchFragment.newInstance());
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_setting:
                addFragmentWithAnimation(SettingsFragment.newInstance(), true);
                break;
            case R.id.nav_rate:
                CallUtils.openStoreListing(getActivity(), getActivity().getPackageName());
                break;
            case R.id.nav_feedback:
                CallUtils.sendFeedbackEmail(getActivity(), getString(R.string.app_name),
                        "support@app.example");
                // Every drawer click closes the drawer afterwards, including clicks whose action
                // failed.
                break;
            case R.id.nav_info:
                try {
                    PackageInfo info = getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0);
                    // The version name is read from the package manager; any failure falls through
                    // to the catch and shows an error toast instead.
                    String about = getString(R.string.msg_about) + ": " + info.versionName;
                    dialog = DialogUtils.createAlertDialog(getActivity(), getString(R.string.nav_info),
                            about);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
                }
                break;

            case R.id.nav_more_app:
                CallUtils.openDeveloperStore(getActivity());
                break;
        }
        drawerLayout.closeDrawers();
    }

    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
        formatItem = toolbar.getMenu().findItem(R.id.action_format);
        // Format type 2 is the default when nothing is stored, which gives the mp3 icon.
        updateFormatIcon(prefs.getInt("format_type", 2));
    }

    private void initDrawer(View view) {

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState draws the toggle icon to match the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerLayout.closeDrawers();

        recordSwitch = (SwitchCompat) view.findViewById(R.id.btn_enable_record);
        // The switch is set before its listener is attached, so this initial value does not start
        // or stop the service.
        recordSwitch.setChecked(prefs.getBoolean("enable_record", false));
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    // Turning the switch off only asks for confirmation; the preference and
                    // service change only if the user confirms.
                    confirmRecordToggle(false);
                } else {
                    // Turning it on needs no confirmation: the service gets the start action and
                    // the preference is saved at once.
                    Intent intent = new Intent(getActivity(), CallRecorderService.class);
                    intent.setAction("action_start_foreground");
                    getActivity().startService(intent);
                    prefs.edit().putBoolean("enable_record", true).apply();
                }
            }
        });

        // set listener
        view.findViewById(R.id.nav_setting).setOnClickListener(this);
        view.findViewById(R.id.nav_rate).setOnClickListener(this);
        view.findViewById(R.id.nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.nav_info).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
    }

    private void initTabs(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        RecordPagerAdapter adapter = new RecordPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page; because getPageTitle returns null,
        // the tabs get only the icons set below.
        tabLayout.setupWithViewPager(viewPager);

        // Assumes the adapter has exactly PAGE_COUNT pages, so getTabAt never returns null here.
        for (int i = 0; i < PAGE_COUNT; i++)
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // pageTitles must hold at least PAGE_COUNT entries, or selecting a later page
                // throws.
                toolbar.setTitle(pageTitles[position]);
                // The selected page is passed on only when hosted by MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSelectedPosition(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Maps the stored format index to its toolbar icon: 0 is 3gpp, 1 m4a, 2 mp3, 3 wav; any other
     * value leaves the icon unchanged.
     */
    private void updateFormatIcon(int formatType) {
        switch (formatType) {
            case 0:
                formatItem.setIcon(R.drawable.ic_format_3gpp);
                break;
            case 1:
                formatItem.setIcon(R.drawable.ic_format_m4a);
                break;
            case 2:
                formatItem.setIcon(R.drawable.ic_format_mp3);
                break;
            case 3:
                formatItem.setIcon(R.drawable.ic_format_wav);
                break;
        }
    }

    private int getBitrateArrayRes() {
        int typeRes;
        switch (prefs.getInt("format_type", 2)) {
            // default sits on case 0, so an unknown stored format falls back to the 3gpp bitrate
            // list.
            default:
            case 0:
                typeRes = R.array.list_bitrate_3gpp;
                break;
            case 1:
                typeRes = R.array.list_bitrate_m4a;
                break;
            case 2:
                typeRes = R.array.list_bitrate_mp3;
                break;
            case 3:
                typeRes = R.array.list_bitrate_wav;
                break;
        }
        return typeRes;
    }

    private void showFormatDialog() {
        final String[] types = getResources().getStringArray(R.array.list_file_type);
        // The stored format index preselects the matching row, so list_file_type must be in the
        // same order as the icon mapping.
        int index = prefs.getInt("format_type", 2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_format);
        builder.setSingleChoiceItems(R.array.list_file_type, index, new DialogInterface.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                updateFormatIcon(i);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("format_type", i);
                // The bitrate index and value are reset to 0 because the old index pointed into
                // the previous format's bitrate list.
                editor.putInt("bitrate", 0);
                editor.putInt("bitrate_value", 0).apply();


                String message = getString(R.string.msg_set_file_type_success,
                        types[i]);
                ToastHelper.show(getActivity(), message, Toast.LENGTH_SHORT);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    private void showBitrateDialog(int arrayRes) {
        final String[] bitrates = getResources().getStringArray(arrayRes);
        // Index 0, the first row, is preselected when no bitrate has been stored.
        int index = prefs.getInt("bitrate", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_bitrate);
        builder.setSingleChoiceItems(arrayRes, index, new DialogInterface.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Each entry must start with a whole number followed by a space; for an entry such
                // as "128 kbps", split gives "128" and the stored value is 128.
                int bitrate = Integer.parseInt(bitrates[i].split(" ")[0]);

                // Both the row index, used to preselect the dialog next time, and the parsed
                // number are saved.
                prefs.edit().putInt("bitrate", i).apply();
                prefs.edit().putInt("bitrate_value", bitrate).apply();
                ToastHelper.show(getActivity(), getString(R.string.msg_set_bitrate_success, bitrate),
                        Toast.LENGTH_SHORT);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * Confirms turning recording on or off; only the OK button writes the preference and sends the
     * start or stop action to the service.
     */
    private void confirmRecordToggle(final boolean enable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putBoolean("enable_record", enable).apply();
                        Intent intent = new Intent(getActivity(), CallRecorderService.class);
                        if (enable) {
                            intent.setAction("action_start_foreground");
                            // Checking the switch also runs its change listener, which sends the
                            // start action and writes the preference again.
                            recordSwitch.setChecked(true);
                        } else {
                            intent.setAction("action_stop_foreground");
                        }
                        getActivity().startService(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel puts the switch back to the state before the request; after a
                        // refused disable, setting it to checked runs the listener, which starts
                        // the service again.
                        recordSwitch.setChecked(!enable);
                    }
                })
                .setCancelable(false);

        if (enable)
            builder.setMessage(R.string.msg_enable_call_recorder);
        else
            builder.setMessage(R.string.msg_disable_call_recorder);

        showDialog(builder);
    }

    public void addFragment(BaseDialogFragment fragment) {
        addFragmentWithAnimation(fragment, false);
    }

    /**
     * Adds the fragment above the activity's main_layout in the activity's fragment manager;
     * addToBackStack means Back removes it again.
     */
    public void addFragmentWithAnimation(BaseDialogFragment fragment, boolean anim) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (anim) {
            // The same slide pair is used for pop, so going back plays the same animation.
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit,
                    R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Looks up the pager's child fragment by the tag FragmentPagerAdapter gives its pages,
     * "android:switcher:" plus the pager id and item id, where the item id is the position here;
     * returns null if that page was never created.
     */
    public CallsListFragment getRecordFragment(int position) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + position);
        if (fragment != null && fragment instanceof CallsListFragment) {
            return (CallsListFragment) fragment;
        }
        return null;
    }

    @Override
    public void goBack() {
        // Back first closes an open drawer; only when it is already closed is the exit request
        // passed to MainActivity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT))
            drawerLayout.closeDrawers();
        else if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).handleExitRequest();
    }

    /**
     * The cache is shown only when the file exists and a network is available; the download task
     * starts every time, whether or not the cache was read.
     */
    private void loadMoreApps() {
        final File file = new File(getActivity().getFilesDir(), moreAppFile);
        if (file.exists() && CallUtils.isNetworkAvailable(getActivity())) {
            try {
                List<AppInfo> infos = new ArrayList<>();
                FileInputStream fis = getActivity().openFileInput(moreAppFile);
                BufferedReader buffer = new BufferedReader(new InputStreamReader(fis));
                String strReadLine;
                while ((strReadLine = buffer.readLine()) != null) {
                    // Each line must be a full JSON object with prio, title, id and icon_url; any
                    // bad line stops the whole read through the catch below, before anything is
                    // shown.
                    JSONObject object = new JSONObject(strReadLine);
                    AppInfo info = new AppInfo();
                    info.prio = object.getInt("prio");
                    info.title = object.getString("title");
                    info.id = object.getString("id");
                    info.iconUrl = object.getString("icon_url");
                    infos.add(info);
                }
                fis.close();
                // Cached entries do not set info.json, which is fine because showAppList never
                // saves them back.
                showAppList(infos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        new LoadAppsTask(this).execute();
    }

    private void showAppList(List<AppInfo> appInfoList) {
        showApps(appInfoList, false);
    }

    /**
     * Fills the four fixed slots in list order, skipping slots that are already visible, so a
     * cached list shown first is not replaced by the download; with saveToFile the list is also
     * written back to the cache.
     */
    private void showApps(List<AppInfo> appInfoList, boolean saveToFile) {
        View[] appItems = new View[4];
        ImageView[] appIcons = new ImageView[4];
        TextView[] appTitles = new TextView[4];

        // The view may be gone when the download finishes; the list is still saved below even
        // then.
        if (getView() != null) {

            View rootView = getView();
            appItems[0] = rootView.findViewById(R.id.app_1);
            appItems[1] = rootView.findViewById(R.id.app_2);
            appItems[2] = rootView.findViewById(R.id.app_3);
            appItems[3] = rootView.findViewById(R.id.app_4);

            appIcons[0] = (ImageView) rootView.findViewById(R.id.ic_app_1);
            appIcons[1] = (ImageView) rootView.findViewById(R.id.ic_app_2);
            appIcons[2] = (ImageView) rootView.findViewById(R.id.ic_app_3);
            appIcons[3] = (ImageView) rootView.findViewById(R.id.ic_app_4);

            appTitles[0] = (TextView) rootView.findViewById(R.id.title_app_1);
            appTitles[1] = (TextView) rootView.findViewById(R.id.title_app_2);
            appTitles[2] = (TextView) rootView.findViewById(R.id.title_app_3);
            appTitles[3] = (TextView) rootView.findViewById(R.id.title_app_4);

            // Indexes the four-slot arrays by list position, so the list must hold at most four
            // entries; the download caps its result at four.
            for (int i = 0; i < appInfoList.size(); i++) {
                if (appItems[i].getVisibility() != View.VISIBLE) {
                    final AppInfo info = appInfoList.get(i);
                    Glide.with(getActivity()).load(info.iconUrl)
                            .into(appIcons[i]);
                    appTitles[i].setText(info.title);
                    appItems[i].setVisibility(View.VISIBLE);

                    appItems[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // info is final per slot, so each click opens the store page of that
                            // slot's own app.
                            CallUtils.openStoreListing(getActivity(), info.id);
                        }
                    });
                }
            }
        }

        // An empty result leaves the old cache untouched, so a failed download does not erase it.
        if (saveToFile && !appInfoList.isEmpty()) {
            try {
                FileOutputStream stream = getActivity()
                        .openFileOutput(moreAppFile, Context.MODE_PRIVATE);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                String writeStr = "";
                // Lines are joined by "\n" with no trailing newline; for three entries a, b, c the
                // file holds "a\nb\nc", which loadMoreApps reads back line by line.
                for (int i = 0; i < appInfoList.size(); i++) {
                    if (i == appInfoList.size() - 1)
                        writeStr += appInfoList.get(i).json;
                    else
                        writeStr += appInfoList.get(i).json + "\n";
                }
                outputStreamWriter.write(writeStr);
                outputStreamWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * *************************************************************************
     * Class : RecordPagerAdapter
     */
    private class RecordPagerAdapter extends FragmentPagerAdapter {

        RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        /**
         * Maps each page constant to the filter key its call list uses; any other position falls
         * back to the all-calls filter.
         */
        @Override
        public Fragment getItem(int position) {
            CallsListFragment fragment;
            switch (position) {
                case PAGE_INCOMING:
                    fragment = CallsListFragment.newInstance("filter_incoming_call");
                    break;
                case PAGE_OUTGOING:
                    fragment = CallsListFragment.newInstance("filter_outgoing_call");
                    break;
                case PAGE_ALL_CALLS:
                    fragment = CallsListFragment.newInstance("filter_all_calls");
                    break;
                case PAGE_FAVORITE:
                    fragment = CallsListFragment.newInstance("filter_favorite_call");
                    break;
                default:
                    fragment = CallsListFragment.newInstance("filter_all_calls");
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Null titles keep the tabs icon-only; the toolbar shows the page title instead.
            return null;
        }
    }

    /**
     * Downloads the promoted app list off the main thread; it holds the fragment weakly, so a
     * running task does not keep a destroyed fragment in memory.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {

        private WeakReference<MainFragment> fragmentRef;

        public LoadAppsTask(MainFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        protected List<AppInfo> loadApps(Void... voids) {
            MainFragment fragment = fragmentRef.get();
            List<AppInfo> apps = new ArrayList<>();

            // Without a fragment or network the task returns an empty list, which showApps neither
            // shows nor saves.
            if (fragment == null || !CallUtils.isNetworkAvailable(fragment.getActivity()))
                return apps;

            try {
                URL url = new URL("");
                URLConnection connection = url.openConnection();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String strReadLine;
                List<AppInfo> infos = new ArrayList<>();
                while ((strReadLine = buffer.readLine()) != null) {
                    try {
                        JSONObject object = new JSONObject(strReadLine);
                        AppInfo info = new AppInfo();
                        // The raw line is kept so showApps can write it to the cache unchanged.
                        info.json = strReadLine;
                        info.prio = object.getInt("prio");
                        info.title = object.getString("title");
                        info.id = object.getString("id");
                        info.iconUrl = object.getString("icon_url");

                        // Skips this app's own package and any app already installed on the
                        // device.
                        if (!info.id.equalsIgnoreCase(fragment.getActivity().getPackageName())
                                && !CallUtils.isPackageInstalled(info.id, fragment.getActivity().getPackageManager()))
                            infos.add(info);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!infos.isEmpty()) {
                    // sort by priority
                    Collections.sort(infos, new Comparator<AppInfo>() {
                        @Override
                        public int compare(AppInfo o1, AppInfo o2) {
                            // Sorts by descending priority: for prio 5 and 2 this returns 2 - 5 =
                            // -3, so the entry with prio 5 comes first.
                            return o2.prio - o1.prio;
                        }
                    });

                    // Keeps at most the four highest-priority entries, one for each slot in
                    // showApps.
                    for (int i = 0; i < infos.size(); i++) {
                        if (i >= 4)
                            break;
                        apps.add(infos.get(i));
                    }

                }
            } catch (Exception e) {
                DebugLog.error(e.toString());
            }
            return apps;
        }

        protected void deliverResult(List<AppInfo> infos) {
            // Runs on the main thread from onPostExecute; the result is dropped if the fragment
            // has been collected.
            if (fragmentRef.get() != null) {
                fragmentRef.get().showApps(infos, true);
            }
        }

        @Override
        protected List<AppInfo> doInBackground(Void[] params) {
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(List<AppInfo> appInfos) {
            deliverResult(appInfos);
        }
    }

    /**
     * Inner class so it can reach viewPager; the catch also covers a broadcast arriving before the
     * view exists, when viewPager is still null.
     */
    class FinishRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int currentPage = viewPager.getCurrentItem();
                // Only the visible page reloads; other pages are left unchanged by this broadcast.
                CallsListFragment fragment = getRecordFragment(currentPage);
                if (fragment != null)
                    fragment.reloadRecords();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
