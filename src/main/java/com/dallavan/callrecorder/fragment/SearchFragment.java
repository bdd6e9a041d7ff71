/*
 * Search screen that puts a CallsListFragment into the activity's content_layout and filters it by
 * number as the query changes. onViewCreated expands the SearchView, attaches the activity's
 * searchable configuration and forwards every text change and submit to filterCalls, which calls
 * filterByNumber on the hosted fragment. goBack collapses the search view before the base class
 * leaves the screen.
 */
package com.dallavan.callrecorder.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.superfeedbackforyou.media.callrecorder.R;

public class SearchFragment extends BaseDialogFragment {
    private SearchView searchView;

    /**
     * Set at the end of onViewCreated, after the query listener that filterCalls serves is
     * attached.
     */
    private CallsListFragment callsFragment;

    private void filterCalls(String query) {
        callsFragment.filterByNumber(query);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void goBack() {
        searchView.onActionViewCollapsed();
        super.goBack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        searchView = (SearchView) view.findViewById(R.id.search);
        // Expanded at once so the field is open without a tap on the search icon.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke, not only on submit; returning true marks the
                // event handled.
                filterCalls(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterCalls(query);
                return true;
            }
        });

        // Created with the "filter_search_call" argument and an empty starting query, and added
        // with replace so it takes the place of whatever was in content_layout.
        callsFragment = CallsListFragment.newInstance("filter_search_call", "");
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, callsFragment).commit();
    }
}
