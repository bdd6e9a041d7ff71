/*
 * Shows the contacts stored in the contact preferences as a selectable list and, on confirm,
 * appends the chosen entries to the semicolon-separated "excluded_numbers" string in the default
 * preferences. onViewCreated loads every contact-preference entry, drops numbers already in that
 * string, sorts the rest and hands them to ContactAdapter. Each selection change calls back into
 * updateTitle, so the toolbar shows the count and the confirm action appears only while something
 * is selected. onMenuItemClick writes the selection and pops the back stack, and goBack clears a
 * selection before it leaves.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.model.NamedItem;
import com.dallavan.callrecorder.view.ToastHelper;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactListFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    /**
     * Confirm action, kept so its visibility can follow the selection count.
     */
    private MenuItem selectMenuItem;

    private ContactAdapter adapter;
    /**
     * Same list the adapter shows, so adapter positions index it directly in onMenuItemClick.
     */
    private List<NamedItem> contacts;

    public static ContactListFragment newInstance() {
        return new ContactListFragment();
    }

    /**
     * Zero selected restores the prompt title and hides confirm; a positive count such as 3
     * becomes the title "3" with confirm shown.
     */
    private void updateTitle() {
        int count = adapter.getSelectedCount();
        if (count == 0) {
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
        } else if (count > 0) {
            toolbar.setTitle(String.valueOf(count));
            selectMenuItem.setVisible(true);
        }
    }

    @Override
    public void goBack() {
        // A back press with a selection only clears it and resets the toolbar the way updateTitle
        // does for zero; the next press actually leaves.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
        } else {
            super.goBack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            if (adapter.getSelectedCount() > 0) {
                SharedPreferences prefs = CallUtils.getDefaultPrefs(getActivity());
                // The existing value is kept and added to, so earlier exclusions survive; each
                // selected item's path is followed by ";", so "123;" plus a selected 456 gives
                // "123;456;".
                String deniedNumber = prefs.getString("excluded_numbers", "");
                for (int i : adapter.getSelectedPositions()) {
                    deniedNumber += contacts.get(i).path + ";";
                }
                prefs.edit().putString("excluded_numbers", deniedNumber).apply();

                // Leaves right after apply(); the disk write is asynchronous but the in-memory
                // preferences already hold the new value.
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                ToastHelper.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
            }
        }
        // Returns false in every case, handled or not.
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_select_contact);
        toolbar.inflateMenu(R.menu.menu_select_contact);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
        selectMenuItem.setVisible(false);
        // The shared list layout has an action button that this screen does not use.
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Read once here; the filter below relies on each stored number being followed by ";".
        String deniedNumber = CallUtils.getDefaultPrefs(getActivity()).getString("excluded_numbers", "");

        contacts = new ArrayList<NamedItem>();
        Map<String, ?> map = CallUtils.getContactPrefs(getActivity()).getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String number = entry.getKey();

            // Prefixing ";" lets the first entry match like the rest: with "123;456;" the check
            // searches ";123;456;" for ";456;", so 456 is skipped, while 45 is not mistaken for a
            // match.
            if (!(";" + deniedNumber).contains(";" + number + ";")) {
                // The preference key is the number and the value's string form is the display
                // name.
                NamedItem contact = new NamedItem(number, entry.getValue().toString());
                contacts.add(contact);
            }
        }

        // Sorts by NamedItem's natural ordering, which requires NamedItem to be Comparable.
        Collections.sort(contacts);

        adapter = new ContactAdapter(getActivity(), contacts);
        // Every selection change rebuilds the title and confirm visibility from the adapter's
        // count.
        adapter.setOnSelectionChangedListener(new ContactAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selectCount) {
                updateTitle();
            }
        });

        recyclerView.setAdapter(adapter);
    }
}
