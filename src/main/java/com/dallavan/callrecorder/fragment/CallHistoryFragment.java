/*
 * Screen listing the calls for one phone number. newInstance stores the number and name in the
 * arguments, onCreate reads them back, and onViewCreated titles the toolbar and embeds, as a
 * child, a CallsListFragment filtered by that number. The public selection, refresh, delete and
 * reload methods all forward to that child list, so they work only once onViewCreated has assigned
 * filterFragment. The toolbar's back arrow pops the activity's back stack through goBack.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.superfeedbackforyou.media.callrecorder.R;

/**
 * Display call history of an contact
 * simply filter of {@link CallsListFragment}
 */
public class CallHistoryFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private String phoneNumber;
    /**
     * May be null or empty; onViewCreated then titles the toolbar with the phone number.
     */
    private String peopleName;
    /**
     * Null until onViewCreated runs; the forwarding methods below use it without a check.
     */
    private CallsListFragment filterFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getArguments().getString("extra_phone_number");
        peopleName = getArguments().getString("extra_people_name");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_history, container, false);
    }

    public static CallHistoryFragment newInstance(String phoneNumber, String name) {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_phone_number", phoneNumber);
        bundle.putString("extra_people_name", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the call item is handled, and it dials the stored number through ACTION_CALL; false
        // is returned for every item, the handled one included.
        switch (item.getItemId()) {
            case R.id.action_call:
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
                break;
        }
        return false;
    }

    /**
     * This method and the ones down to reloadRecords only delegate to the embedded list, so
     * callers must wait until the view has been created.
     */
    public void setRefreshEnabled(boolean enabled) {
        filterFragment.setRefreshEnabled(enabled);
    }

    public void clearSelection() {
        filterFragment.clearSelection();
    }

    public boolean toggleSelectAll() {
        return filterFragment.toggleSelectAll();
    }

    public void deleteSelected() {
        filterFragment.deleteSelected();
    }

    public void reloadRecords() {
        filterFragment.reloadRecords();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // An empty or null name falls back to the phone number as the title.
        if (TextUtils.isEmpty(peopleName))
            toolbar.setTitle(phoneNumber);
        else
            toolbar.setTitle(peopleName);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // Back goes through BaseDialogFragment.goBack, popping the activity's back stack, which
        // matches the addToBackStack used when the bottom sheet opens this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        // Clicks on these menu items arrive in onMenuItemClick above.
        toolbar.inflateMenu(R.menu.menu_calls_history);
        toolbar.setOnMenuItemClickListener(this);

        // A new list instance filtered by this phone number is created each time the view is
        // created and replaces whatever content_layout held. It is a child of this screen, so it
        // goes when this screen goes.
        filterFragment = CallsListFragment.newInstance("filter_calls_history", phoneNumber);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_layout, filterFragment)
                .commit();
    }
}
