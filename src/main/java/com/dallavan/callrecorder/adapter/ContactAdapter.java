/*
 * Lists contacts to pick from, with the selection stored in each NamedItem's selected flag, so the
 * count and the positions are found by scanning the list. A tap flips the flag, animates that row
 * directly and reports the new count; binding draws the same state without animation. The caller
 * keeps the list and reads the picks through getSelectedPositions.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.callrecorder.core.CardFlipAnimator;
import com.dallavan.callrecorder.model.NamedItem;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows contacts to pick from. A tap toggles the contact's selection, shown by flipping its
 * avatar to a check mark.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    /**
     * Avatar colours, chosen by NamedItem.group.
     */
    private static final int[] COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF3949AB,
            0xFF039BE5, 0xFF00897B, 0xFF7CB342, 0xFFF4511E
    };

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectCount);
    }

    private final Context context;
    /**
     * Held by reference, so the selected flags are written into the caller's items.
     */
    private final List<NamedItem> contacts;
    private OnSelectionChangedListener listener;

    public ContactAdapter(Context context, List<NamedItem> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        // A full scan on every call, including after each tap.
        int count = 0;
        for (NamedItem contact : contacts) {
            if (contact.selected) {
                count++;
            }
        }
        return count;
    }

    public void clearSelection() {
        for (NamedItem contact : contacts) {
            contact.selected = false;
        }
        // Rebinding every row resets the avatars without a flip.
        notifyDataSetChanged();
    }

    /**
     * Returns the positions of the selected contacts in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).selected) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // No position while the row is being removed or before layout, so the tap is
                // ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                NamedItem contact = contacts.get(position);
                contact.selected = !contact.selected;
                // The row is updated in place: a rebind would replace it before the flip is seen.
                showSelection(holder, contact.selected, true);
                if (listener != null) {
                    // The count is taken after the flip, so the listener gets the new total; zero
                    // means nothing is picked.
                    listener.onSelectionChanged(getSelectedCount());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NamedItem contact = contacts.get(position);
        holder.name.setText(contact.displayName);
        holder.number.setText(contact.path);
        // The colour index is group modulo the eight colours, so group 10 uses COLORS[2].
        holder.initial.setText(getInitial(contact.displayName));
        ((GradientDrawable) holder.initial.getBackground().mutate())
                .setColor(COLORS[contact.group % COLORS.length]);
        showSelection(holder, contact.selected, false);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Highlights a selected row and turns its avatar to the check side, with a flip when animate
     * is set.
     */
    private void showSelection(ViewHolder holder, boolean selected, boolean animate) {
        holder.itemView.setActivated(selected);
        // The initial text is the front face of the flip.
        CardFlipAnimator.show(context, holder.avatarBack, holder.initial, selected, animate);
    }

    /**
     * Upper-case first letter of the name, or "#" when it does not start with a letter.
     */
    private static String getInitial(String name) {
        if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            return "#";
        }
        return name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView initial;
        final View avatarBack;
        final TextView name;
        final TextView number;

        ViewHolder(View view) {
            super(view);
            initial = (TextView) view.findViewById(R.id.text_initial);
            avatarBack = view.findViewById(R.id.avatar_back);
            name = (TextView) view.findViewById(R.id.text_name);
            number = (TextView) view.findViewById(R.id.text_number);
        }
    }
}
