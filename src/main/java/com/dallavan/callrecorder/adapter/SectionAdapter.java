/*
 * Merges section headers into the rows of a CallAdapter. setSections sorts the headers and gives
 * each one its row in the combined list. Every row then maps either to a header or, once the
 * headers before it are subtracted, to an index in the wrapped list. View types are shifted by one
 * to keep the wrapped adapter's holders apart from headers. Only a full data change of the wrapped
 * adapter is passed on, as a full change here.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.callrecorder.model.SectionHeader;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a CallAdapter and puts a header row before the first record of each section. Rows that
 * are not headers are passed to the wrapped adapter with their position in its list.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;

    private final Context context;
    private final CallAdapter base;
    /**
     * Sorted by firstPosition once setSections has run; getSection and toListPosition stop early
     * because of that order.
     */
    private SectionHeader[] sections = new SectionHeader[0];

    public SectionAdapter(Context context, CallAdapter base) {
        this.context = context;
        this.base = base;
        // Forwarding onChanged keeps the header rows in step when the wrapped list is reloaded.
        base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sorts the headers by firstPosition and places each one after the headers before it.
     */
    public void setSections(SectionHeader[] sections) {
        Arrays.sort(sections, new Comparator<SectionHeader>() {
            @Override
            public int compare(SectionHeader a, SectionHeader b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < sections.length; i++) {
            // For example, headers at list positions 0 and 3 land at rows 0 and 4, because the
            // first header pushes the second section down by one.
            sections[i].sectionedPosition = sections[i].firstPosition + i;
        }
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Only headers whose first record is in the list count, so an emptied list shows no
        // headers left from the last load.
        int count = base.getItemCount();
        int headers = 0;
        // For example, with headers at 0 and 5 and three records, only the first header counts,
        // giving four rows.
        while (headers < sections.length && sections[headers].firstPosition < count) {
            headers++;
        }
        return count + headers;
    }

    @Override
    public int getItemViewType(int position) {
        if (getSection(position) != null) {
            return TYPE_SECTION;
        }
        // Shifted by one so the wrapped adapter's types never equal TYPE_SECTION.
        return base.getItemViewType(toListPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_section, parent, false);
            return new SectionViewHolder(view);
        }
        // The type is shifted back before the wrapped adapter sees it.
        return base.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionHeader section = getSection(position);
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.title);
        } else {
            // The cast holds because every non-header type came from the wrapped adapter.
            base.onBindViewHolder((CallAdapter.ViewHolder) holder, toListPosition(position));
        }
    }

    /**
     * Returns the header shown at the position, or null for a record row.
     */
    private SectionHeader getSection(int position) {
        for (SectionHeader section : sections) {
            if (section.sectionedPosition == position) {
                return section;
            }
            // The sorted order lets the scan stop at the first header past the row.
            if (section.sectionedPosition > position) {
                break;
            }
        }
        return null;
    }

    /**
     * Converts a position in this adapter to one in the wrapped adapter's list.
     */
    private int toListPosition(int position) {
        // For example, with headers at rows 0 and 4, row 6 has both headers at or before it, so it
        // maps to list index 4.
        int headers = 0;
        for (SectionHeader section : sections) {
            if (section.sectionedPosition > position) {
                break;
            }
            headers++;
        }
        return position - headers;
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.text_section);
        }
    }
}
