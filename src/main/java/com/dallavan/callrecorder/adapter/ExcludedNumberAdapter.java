/*
 * Lists excluded numbers and keeps the selection as a HashSet of the items, so it depends on
 * ContactNumber's equality rather than on positions. Taps and selectAll change the set, redraw the
 * affected rows and report the new size. Binding only reads the set to mark a row activated.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.callrecorder.model.ContactNumber;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the excluded numbers from the caller's list, which it keeps. The selection is a set of the
 * items themselves, so it stays right when the caller sorts the list.
 */
public class ExcludedNumberAdapter extends RecyclerView.Adapter<ExcludedNumberAdapter.ViewHolder> {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int itemCount);
    }

    private final Context context;
    private final ArrayList<ContactNumber> numbers;
    /**
     * An item stays here after the caller removes it from the list, until clearSelection runs.
     */
    private final Set<ContactNumber> selectedItems = new HashSet<>();
    private OnSelectionChangedListener listener;

    public ExcludedNumberAdapter(Context context, ArrayList<ContactNumber> numbers) {
        this.context = context;
        this.numbers = numbers;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void clearSelection() {
        selectedItems.clear();
        // The listener is not told about this change.
        notifyDataSetChanged();
    }

    /**
     * Selects every number, or clears the selection when every number is already selected.
     */
    public void selectAll() {
        // With four numbers all selected, the set is cleared; with three of four, the missing one
        // is added. An empty list counts as fully selected, so the set is cleared.
        if (selectedItems.containsAll(numbers)) {
            selectedItems.clear();
        } else {
            selectedItems.addAll(numbers);
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selectedItems.size());
        }
    }

    /**
     * Returns a copy, so the caller may remove the items from its list while going through it.
     */
    public List<ContactNumber> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_excluded_number, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ContactNumber item = numbers.get(position);
                // remove returns false when the item was not selected, so one call both unselects
                // and decides whether to add.
                if (!selectedItems.remove(item)) {
                    selectedItems.add(item);
                }
                // Only this row is rebound.
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onSelectionChanged(selectedItems.size());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactNumber item = numbers.get(position);
        holder.number.setText(item.number);
        // A number without a name shows the number alone.
        if (item.name == null) {
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setText(item.name);
            holder.name.setVisibility(View.VISIBLE);
        }
        holder.itemView.setActivated(selectedItems.contains(item));
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            number = (TextView) view.findViewById(R.id.text_number);
            name = (TextView) view.findViewById(R.id.text_name);
        }
    }
}
