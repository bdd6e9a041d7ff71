/*
 * Shows the call recordings that match one filter as a list grouped by day, and handles the
 * per-row actions: play, edit note, delete, cut and multi-select. reloadRecords clears calls and
 * starts a LoadRecordsTask, which runs loadFilteredRecords off the main thread. On the main thread
 * the result is appended to calls by getCallRecords, turned into day headers by
 * buildSectionHeaders, and handed by showRecords to the SectionAdapter built around the
 * CallAdapter. calls is the one list that all the actions read, and edit and delete write at
 * selectedPosition, which onItemOptions sets. onViewCreated must run before any reload, because it
 * creates calls, the adapters and the views that reloadRecords touches.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.adapter.CallAdapter;
import com.dallavan.callrecorder.adapter.SectionAdapter;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.model.Record;
import com.dallavan.callrecorder.model.SectionHeader;
import com.dallavan.callrecorder.view.ToastHelper;
import com.dallavan.ringdroid.RingdroidFragment;
import com.superfeedbackforyou.media.callrecorder.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class CallsListFragment extends BaseDialogFragment implements CallAdapter.ItemListener, CallActionSheetFragment.CallActionListener, RingdroidFragment.OnCutListener {

    /**
     * Filter keys passed in the arguments bundle and switched on by loadFilteredRecords and the
     * refresh methods; FILTER_SEARCH_CALL and FILTER_CALLS_HISTORY also read phoneNumber.
     */
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    public static final String FILTER_ALL_CALLS = "filter_all_calls";
    public static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    public static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";


    private SwipeRefreshLayout refreshLayout;
    private SectionAdapter sectionAdapter;
    private CallAdapter callAdapter;
    private List<Record> calls;
    private TextView emptyView;
    private LoadRecordsTask loadTask;

    /**
     * Set by a cancelled load task and cleared whenever a new task is constructed; while true,
     * buildSectionHeaders returns no headers and deliverResult drops its records.
     */
    private boolean cancelled;
    private CallDatabaseHelper database;
    private String filter;
    private String phoneNumber;
    private String emptyMessage;
    /**
     * Index into calls of the row whose options sheet was opened last; the edit and delete
     * callbacks write at this index rather than looking the record up.
     */
    private int selectedPosition = 0;
    /**
     * Static, so it holds the phone number from whichever instance opened an options sheet last,
     * across all tabs.
     */
    public static String selectedTitle;
    /**
     * Kept by onCutRecord so onCutSuccess can copy its number, name and type into the new record.
     */
    private Record selectedCall;

    /**
     * Without a phone number argument, phoneNumber stays null until filterByNumber sets it.
     */
    public static CallsListFragment newInstance(String filter) {
        CallsListFragment fragment = new CallsListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    public static CallsListFragment newInstance(String filter, String phoneNumber) {
        CallsListFragment fragment = new CallsListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        args.putString("extra_phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * setSections is called only when there are sections; on an empty result only the empty view
     * is shown. setRefreshing(false) runs on both paths so the spinner started by reloadRecords
     * always stops.
     */
    private void showRecords(List<SectionHeader> sections) {
        if (sections.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            // toArray fills this exactly sized array and returns it.
            SectionHeader[] dummy = new SectionHeader[sections.size()];
            sectionAdapter.setSections(sections.toArray(dummy));
            callAdapter.notifyDataSetChanged();
            sectionAdapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Prefills the field with the current note and puts the cursor at its end. On OK the trimmed
     * text goes onto the record and through updateCall; a result above zero counts as success,
     * after which the entry at selectedPosition is replaced so the row redraws. The dialog is kept
     * in the inherited dialog field.
     */
    private void showEditDialog(final Record callRecord) {
        View editView = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = (EditText) editView.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(callRecord.getNote())) {
            editText.setText(callRecord.getNote());
            editText.setSelection(callRecord.getNote().length());
        }
        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(editView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note = editText.getText().toString().trim();
                        callRecord.setNote(note);

                        int result = database.updateCall(callRecord);
                        if (result > 0) {
                            refreshAllTabs();
                            calls.set(selectedPosition, callRecord);
                            callAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // getWindow can return null before the dialog is shown; when it is present, the keyboard
        // opens with the dialog and the custom animation is applied.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        }
        dialog.show();
    }

    // display confirmation dialog before delete record
    private void confirmDelete(final Record record) {
        showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord(record);
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    /**
     * The database row is removed first. Only when deleteCall reports more than zero rows are the
     * audio file deleted, the entry at selectedPosition dropped from calls and the headers
     * rebuilt. The success toast appears only when the file existed and its delete returned true.
     */
    private void deleteRecord(Record callRecord) {
        int result = database.deleteCall(callRecord);
        if (result > 0) {
            refreshAllTabs();

            // delete file in storage
            File file = new File(callRecord.getFilePath());
            if (file.exists()) {
                if (file.delete()) {
                    ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
                }
            }


            // update UI
            calls.remove(selectedPosition);
            // Headers are rebuilt from scratch because removing one row shifts every later index,
            // and a day may lose its only row.
            List<SectionHeader> sections = buildSectionHeaders();
            SectionHeader[] dummy = new SectionHeader[sections.size()];
            sectionAdapter.setSections(sections.toArray(dummy));
            callAdapter.notifyDataSetChanged();
            sectionAdapter.notifyDataSetChanged();
            // Here the adapter receives the empty section array before the empty view is shown.
            if (sections.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }

        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDetails(int position) {
        // The player opens only when the audio file still exists; it is given the record id, with
        // this fragment as target and request code 2.
        File file = new File(calls.get(position).getFilePath());
        if (file.exists()) {
            PlayRecordDialogFragment d = PlayRecordDialogFragment.newInstance(calls.get(position).getId());
            d.setTargetFragment(this, 2);
            d.show(getFragmentManager(), null);
        } else {
            ToastHelper.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onEditRecord(Record callRecord) {
        showEditDialog(callRecord);
    }

    /**
     * Only swipe-to-refresh is affected; reloadRecords can still be called directly.
     */
    public void setRefreshEnabled(boolean refreshEnabled) {
        refreshLayout.setEnabled(refreshEnabled);
    }

    /**
     * Appends rather than replaces, so calls must already be cleared, which reloadRecords does;
     * the returned headers hold positions into calls.
     */
    public List<SectionHeader> getCallRecords(List<Record> records) {
        calls.addAll(records);

        return buildSectionHeaders();
    }

    @Override
    public void onItemLongClick(int position) {
        // Long press and selection click both pass the adapter's current selected count to
        // MainActivity, which enters selection mode and shows the count.
        updateSelectionMode(callAdapter.getSelectedCount());
    }

    @Override
    public void onDeleteRecord(Record callRecord) {
        confirmDelete(callRecord);
    }

    // loads the records off the main thread and shows them grouped by day; only the main thread
    // puts them in calls, which the list reads
    private static class LoadRecordsTask extends AsyncTask<Void, Void, List<Record>> {

        /**
         * Weak, so a running task does not keep the fragment reachable; every use checks get() for
         * null, except the constructor.
         */
        private WeakReference<CallsListFragment> owner;

        LoadRecordsTask(CallsListFragment fragment) {
            owner = new WeakReference<>(fragment);
            // Resets the flag a previous cancelled task may have set, so the new load can deliver.
            owner.get().cancelled = false;
        }

        @Override
        protected List<Record> doInBackground(Void... voids) {
            return loadRecords(voids);
        }

        @Override
        protected void onPostExecute(List<Record> records) {
            deliverResult(records);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task that a reload has already replaced leaves the flag alone, so that its late
            // call does not stop the new load.
            if (owner.get() != null && owner.get().loadTask == this) {
                owner.get().cancelled = true;
            }
            DebugLog.error("onCancelled");
        }

        /**
         * Returns null when the fragment is gone, which deliverResult then ignores.
         */
        protected List<Record> loadRecords(Void... voids) {
            return owner.get() != null ? owner.get().loadFilteredRecords() : null;
        }

        protected void deliverResult(List<Record> records) {
            // Records are shown only if the load produced them, the fragment still exists and no
            // cancel has arrived for the current task.
            if (records != null && owner.get() != null && !owner.get().cancelled) {
                owner.get().showRecords(owner.get().getCallRecords(records));
            }
        }
    }

    /**
     * Stores the number that the search and history filters read, then reloads at once.
     */
    public void filterByNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        reloadRecords();
    }

    /**
     * A header is made for the first row of each createDay key and carries that row's index, so
     * rows of one day must be adjacent in calls. Example: keys X, X, Y give headers at positions 0
     * and 2; a key seen again after another key gets no second header, because idHash remembers
     * every key.
     */
    public List<SectionHeader> buildSectionHeaders() {
        List<SectionHeader> sections = new ArrayList<>();
        // Returns an empty list when the fragment is detached, since getString needs it attached,
        // or when the load was cancelled; the loop checks again on each row.
        if (!isAdded() || cancelled) return sections;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        SimpleDateFormat idFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        LinkedHashMap<String, Integer> idHash = new LinkedHashMap<>();

        if (calls != null && !calls.isEmpty()) {
            for (int i = 0; i < calls.size(); i++) {
                if (!isAdded() || cancelled) return sections;
                Record entry = calls.get(i);
                String id = entry.getCreateDay();
                if (idHash.get(id) == null) {
                    idHash.put(id, i);
                    // Only the first row can be labelled Today, and only when its createDay equals
                    // today's yyyyMMdd; other headers show the date of the row's callAt timestamp,
                    // not its key.
                    if (i == 0 && idFormat.format(new Date()).equals(id))
                        sections.add(new SectionHeader(i, getString(R.string.today)));
                    else
                        sections.add(new SectionHeader(i, dateFormat.format(new Date(entry.getCallAt()))));
                }

            }
        }

        return sections;
    }

    /**
     * Records the number and position before opening the sheet, which reports back with request
     * code 1.
     */
    @Override
    public void onItemOptions(int position) {
        selectedTitle = calls.get(position).getPhoneNumber();
        selectedPosition = position;
        Record callRecord = calls.get(position);
        BottomSheetDialogFragment fragment = CallActionSheetFragment.newInstance(callRecord.getId(), callRecord.getColor());
        fragment.setTargetFragment(this, 1);
        fragment.show(getFragmentManager(), fragment.getTag());
    }

    @Override
    public void onCutRecord(Record call) {
        selectedCall = call;
        RingdroidFragment ringdroidFragment = RingdroidFragment.newInstance(call.getFilePath(), false);
        ringdroidFragment.setOnCutListener(this);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, ringdroidFragment).addToBackStack(null).commit();
    }

    @Override
    public void onCutSuccess(String uri) {
        DebugLog.error("onCutSuccess");
        Uri u = Uri.parse(uri);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(getActivity(), u);
        String duration = metaRetriever.extractMetadata
                (MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            metaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int callDuration = Integer.parseInt(duration);

        SimpleDateFormat idFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Record record = new Record(selectedCall.getPhoneNumber(), selectedCall.getPeopleName(),
                selectedCall.getType(), System.currentTimeMillis(), "", false,
                uri, callDuration, idFormat.format(new Date()));
        // Only the sibling pages chosen by refreshAllTabs reload here.
        database.insertCall(record);
        refreshAllTabs();
    }

    /**
     * Returns the records in a new list, which getCallRecords appends to calls, so calls must be
     * cleared first; reloadRecords does. Switching on a String needs filter to be non-null. Any
     * unlisted filter, including FILTER_ALL_CALLS, loads every call.
     */
    public List<Record> loadFilteredRecords() {
        List<Record> records = new ArrayList<>();
        switch (filter) {
            case FILTER_INCOMING_CALL:
                records.addAll(database.getIncomingCalls());
                // Each case also sets the text that showRecords and the delete methods show when
                // the list is empty.
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;

            case FILTER_OUTGOING_CALL:
                records.addAll(database.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;

            case FILTER_FAVORITE_CALL:
                records.addAll(database.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;

            case FILTER_SEARCH_CALL:
                records.addAll(database.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;

            case FILTER_CALLS_HISTORY:
                records.addAll(database.getCallsByNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;

            default:
                records.addAll(database.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
        }
        return records;
    }

    @Override
    public void onItemSelectionClick(int position) {
        updateSelectionMode(callAdapter.getSelectedCount());
    }

    /**
     * A load still running is cancelled with interrupt, while a pending or finished task is simply
     * dropped. calls and the selection are cleared before the new task starts, so getCallRecords
     * appends to an empty list. The task runs on the thread pool, so loads from several tabs can
     * run at the same time.
     */
    public void reloadRecords() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);
        calls.clear();
        callAdapter.clearSelected();  // clear selection
        callAdapter.notifyDataSetChanged();
        loadTask = new LoadRecordsTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Has no effect unless hosted by MainActivity.
     */
    public void updateSelectionMode(int selectCount) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.startSelection();
            activity.updateActionTitle(selectCount);
        }
    }

    /**
     * Only outgoing and favorite tabs trigger a reload here, and only of the favorites page.
     */
    public void refreshOtherTabs() {
        // TextUtils.isEmpty keeps a null filter away from the String switch, which would throw on
        // null.
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(filter)) {
            switch (filter) {
                case FILTER_OUTGOING_CALL:
                case FILTER_FAVORITE_CALL:
                    Fragment fragment = getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.main_layout);
                    if (fragment instanceof MainFragment) {

                        CallsListFragment f = ((MainFragment) fragment).getRecordFragment(MainFragment.PAGE_FAVORITE);
                        if (f != null) {
                            f.reloadRecords();
                        }
                    }
                    break;
            }
        }
    }

    // refresh all tab which have same recording with current tab
    public void refreshAllTabs() {
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(filter)) {
            Fragment fragment = getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {

                MainFragment main = (MainFragment) fragment;
                CallsListFragment f;
                // Pages reloaded by filter: incoming reloads all calls and outgoing; outgoing
                // reloads favorite and incoming; all calls reloads incoming; favorite reloads
                // outgoing. Search, history and other filters reload nothing.
                switch (filter) {
                    case FILTER_INCOMING_CALL:
                        f = main.getRecordFragment(MainFragment.PAGE_ALL_CALLS);
                        if (f != null) {
                            f.reloadRecords();
                        }
                        f = main.getRecordFragment(MainFragment.PAGE_OUTGOING);
                        if (f != null) {
                            f.reloadRecords();
                        }
                        break;

                    case FILTER_OUTGOING_CALL:
                        f = main.getRecordFragment(MainFragment.PAGE_FAVORITE);
                        if (f != null) {
                            f.reloadRecords();
                        }
                        f = main.getRecordFragment(MainFragment.PAGE_INCOMING);
                        if (f != null) {
                            f.reloadRecords();
                        }
                        break;

                    case FILTER_ALL_CALLS:
                        f = main.getRecordFragment(MainFragment.PAGE_INCOMING);
                        if (f != null) {
                            f.reloadRecords();
                        }
                        break;

                    case FILTER_FAVORITE_CALL:
                        f = main.getRecordFragment(MainFragment.PAGE_OUTGOING);
                        if (f != null) {
                            f.reloadRecords();
                        }
                        break;
                }
            }
        }
    }

    /**
     * The adapter is notified only when something was selected.
     */
    public void clearSelection() {
        if (callAdapter.getSelectedCount() > 0) {
            callAdapter.clearSelected();
            callAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each selected row is deleted from the database and storage and removed from calls by object
     * rather than index, so removals do not shift the rows still to come. Headers are rebuilt once
     * after the loop, the sibling tabs reload, and the success toast shows whenever the selection
     * was not empty.
     */
    public void deleteSelected() {
        List<Record> selectedCalls = callAdapter.getSelectedCalls();
        if (!selectedCalls.isEmpty()) {
            for (Record call : selectedCalls) {
                database.deleteCall(call);
                File file = new File(call.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
                calls.remove(call);
            }
            List<SectionHeader> sections = buildSectionHeaders();
            SectionHeader[] dummy = new SectionHeader[sections.size()];
            sectionAdapter.setSections(sections.toArray(dummy));
            callAdapter.notifyDataSetChanged();
            sectionAdapter.notifyDataSetChanged();
            if (sections.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }

            refreshAllTabs();
            ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);

        }
    }

    /**
     * Selects every row unless all rows are already selected, in which case it clears them all.
     * Example: 3 of 5 selected gives all 5; 5 of 5 gives none. Each record's selected flag is set
     * before the adapter's list is replaced, and selection mode is updated only on select-all.
     * Returns whether everything is now selected.
     */
    public boolean toggleSelectAll() {
        boolean selectAll = callAdapter.getSelectedCount() != calls.size();
        for (Record call : calls) {
            call.selected = selectAll;
        }
        callAdapter.notifyDataSetChanged();

        if (selectAll) {
            callAdapter.setSelectedCalls(calls);
            updateSelectionMode(callAdapter.getSelectedCount());

        } else {
            callAdapter.setSelectedCalls(new ArrayList<Record>());
        }
        return selectAll;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // filter stays null when no arguments were set, and phoneNumber is null when only the
        // filter was passed.
        database = CallDatabaseHelper.getInstance(getActivity());

        if (getArguments() != null) {
            filter = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while rows are selected, so a selection survives leaving and returning
        // to the screen.
        if (callAdapter.getSelectedCount() == 0) {
            reloadRecords();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadRecords();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_call);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // calls is built here, before the adapter, and is never reassigned; every other method
        // changes it in place.
        calls = new ArrayList<>();

        callAdapter = new CallAdapter(getActivity(), calls);
        callAdapter.setListener(this);
        // The section adapter is the one set on the RecyclerView; callAdapter is handed to it, and
        // both are notified after each change.
        sectionAdapter = new SectionAdapter(getActivity(), callAdapter);
        recyclerView.setAdapter(sectionAdapter);

        emptyView = (TextView) view.findViewById(R.id.text_no_record);
    }
}
