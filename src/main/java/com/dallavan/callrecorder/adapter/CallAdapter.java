/*
 * Binds call records to rows and tracks the selection in two places that must agree: each Record's
 * selected flag, which drives the highlight on bind, and selectedCalls, which holds the selection
 * order and count. Click listeners are set once per holder and read listPosition, which is set on
 * each bind, so the adapter works alone or wrapped by SectionAdapter. A tap opens details while
 * nothing is selected and toggles the selection otherwise; a long tap always toggles. Contact
 * photos come from the contacts provider and are cached per number.
 */
package com.dallavan.callrecorder.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.core.CardFlipAnimator;
import com.dallavan.callrecorder.core.CircleTransformation;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows call records from the caller's list, which it keeps and never replaces. Selected records
 * are kept in a separate list; a selected row is highlighted and its avatar flips to a check mark.
 */
public class CallAdapter extends RecyclerView.Adapter<CallAdapter.ViewHolder> {

    /**
     * Row events. Every position is an index into the calls list, not into a wrapping adapter.
     */
    public interface ItemListener {
        void showDetails(int position);

        void onItemOptions(int position);

        void onItemLongClick(int position);

        void onItemSelectionClick(int position);
    }

    private final Context context;
    /**
     * Held by reference; changes the caller makes show once it notifies this adapter.
     */
    private final List<Record> calls;
    /**
     * Records in the order they were selected, kept in step with each Record.selected by
     * toggleSelection and clearSelected.
     */
    private List<Record> selectedCalls = new ArrayList<>();
    private ItemListener listener;
    /**
     * The row shows only the 24-hour time of the call.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * One transformation is shared by every photo load.
     */
    private final CircleTransformation circleTransformation;
    /**
     * Photo uri per number, null when the contact has none, so each number is looked up once.
     */
    private final Map<String, String> photos = new HashMap<>();

    public CallAdapter(Context context, List<Record> calls) {
        this.context = context;
        this.calls = calls;
        circleTransformation = new CircleTransformation(context);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the number of selected records.
     */
    public int getSelectedCount() {
        return selectedCalls.size();
    }

    /**
     * Returns a copy, so the caller may remove the records from its list while going through it.
     */
    public List<Record> getSelectedCalls() {
        return new ArrayList<>(selectedCalls);
    }

    /**
     * Replaces the selected list with a copy of the given one. The records' selected flags are
     * left to the caller.
     */
    public void setSelectedCalls(List<Record> selected) {
        selectedCalls = new ArrayList<>(selected);
    }

    /**
     * Unselects every record. The rows are redrawn on the caller's next notify.
     */
    public void clearSelected() {
        // Every record's flag is reset, not only those in selectedCalls.
        for (Record call : calls) {
            call.selected = false;
        }
        selectedCalls.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_call, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        holder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a row that is not bound is dropped.
                if (isBound(holder) && listener != null) {
                    listener.onItemOptions(holder.listPosition);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBound(holder)) {
                    return;
                }
                // While anything is selected a tap changes the selection instead of opening the
                // record.
                if (selectedCalls.isEmpty()) {
                    if (listener != null) {
                        listener.showDetails(holder.listPosition);
                    }
                } else {
                    // The toggle runs before the listener is called, so getSelectedCount already
                    // returns the new count.
                    toggleSelection(holder);
                    if (listener != null) {
                        listener.onItemSelectionClick(holder.listPosition);
                    }
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isBound(holder)) {
                    return false;
                }
                // A long tap toggles even when nothing is selected, which is how a selection
                // starts; on a selected row it unselects.
                toggleSelection(holder);
                if (listener != null) {
                    listener.onItemLongClick(holder.listPosition);
                }
                // True consumes the event, so no click follows the long tap.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Record call = calls.get(position);
        // When the adapter is wrapped by SectionAdapter, position here is already the list index,
        // not the row index.
        holder.listPosition = position;

        String name = call.getPeopleName();
        // Without a name the number is shown and the initial becomes "#".
        holder.name.setText(TextUtils.isEmpty(name) ? call.getPhoneNumber() : name);
        holder.initial.setText(getInitial(name));
        ((GradientDrawable) holder.initial.getBackground().mutate()).setColor(call.getColor());

        // Only numbers saved as contacts can have a photo.
        String photo = TextUtils.isEmpty(name) ? null : findPhoto(call.getPhoneNumber());
        if (photo != null) {
            holder.photo.setVisibility(View.VISIBLE);
            // The photo is loaded through Glide and cropped to a circle.
            Glide.with(context).load(Uri.parse(photo)).transform(circleTransformation).into(holder.photo);
        } else {
            // Clearing the load keeps a recycled row from getting a late image meant for its
            // previous record.
            Glide.clear(holder.photo);
            holder.photo.setVisibility(View.GONE);
        }

        // Every type other than incoming gets the outgoing icon.
        holder.callType.setImageResource(call.getType() == Record.TYPE_INCOMING
                ? R.drawable.ic_call_received_white_24dp : R.drawable.ic_call_made_white_24dp);
        holder.time.setText(timeFormat.format(new Date(call.getCallAt())));
        holder.duration.setText(CallUtils.formatDuration(call.getFileDuration()));

        String note = call.getNote();
        if (TextUtils.isEmpty(note)) {
            holder.note.setVisibility(View.GONE);
        } else {
            holder.note.setText(note);
            holder.note.setVisibility(View.VISIBLE);
        }

        // No animation on bind, so recycled rows show their state without flipping.
        showSelection(holder, call.selected, false);
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * False while the row waits for a rebind after the list changed, when its position may be
     * stale.
     */
    private boolean isBound(ViewHolder holder) {
        // For example, after the list drops from ten records to seven, a row still holding
        // listPosition 8 fails the second check until it is rebound.
        return holder.getAdapterPosition() != RecyclerView.NO_POSITION
                && holder.listPosition < calls.size();
    }

    private void toggleSelection(ViewHolder holder) {
        // Uses listPosition rather than the adapter position, which also counts header rows when
        // wrapped.
        Record call = calls.get(holder.listPosition);
        call.selected = !call.selected;
        if (call.selected) {
            selectedCalls.add(call);
        } else {
            // remove takes out the first entry equal to the record.
            selectedCalls.remove(call);
        }
        // Only the tapped row is redrawn, with the flip; no notify is sent.
        showSelection(holder, call.selected, true);
    }

    /**
     * Highlights a selected row and turns its avatar to the check side, with a flip when animate
     * is set.
     */
    private void showSelection(ViewHolder holder, boolean selected, boolean animate) {
        holder.itemView.setActivated(selected);
        CardFlipAnimator.show(context, holder.avatarBack, holder.avatarFront, selected, animate);
    }

    /**
     * Returns the contact's photo uri, or null. Needs the contacts permission; without it there
     * are no photos.
     */
    private String findPhoto(String number) {
        // The permission is checked before the cache on every call, so once it is revoked no photo
        // is returned.
        if (TextUtils.isEmpty(number) || ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // containsKey rather than a null check on get, so a number cached without a photo is not
        // looked up again.
        if (photos.containsKey(number)) {
            return photos.get(number);
        }
        String photo = null;
        // The number is encoded as a single path segment of the lookup uri.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching contact is used, and its photo column may be null.
                photo = cursor.getString(0);
            }
            cursor.close();
        }
        // Found and missing photos are both cached, and entries are never removed.
        photos.put(number, photo);
        return photo;
    }

    /**
     * Upper-case first letter of the name, or "#" when there is no name or it starts otherwise.
     */
    private static String getInitial(String name) {
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
            return "#";
        }
        // For example, "anna" gives "A" and "9 Lives" gives "#".
        return name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Views of one call row. listPosition is the index into the calls list, which differs from
     * the adapter position once section headers are added around the rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set in onBindViewHolder and read by the click listeners.
         */
        int listPosition;
        final View avatarFront;
        final View avatarBack;
        final TextView initial;
        final ImageView photo;
        final TextView name;
        final ImageView callType;
        final TextView time;
        final TextView duration;
        final TextView note;
        final ImageView options;

        ViewHolder(View view) {
            super(view);
            avatarFront = view.findViewById(R.id.avatar_front);
            avatarBack = view.findViewById(R.id.avatar_back);
            initial = (TextView) view.findViewById(R.id.text_initial);
            photo = (ImageView) view.findViewById(R.id.image_photo);
            name = (TextView) view.findViewById(R.id.text_name);
            callType = (ImageView) view.findViewById(R.id.image_call_type);
            time = (TextView) view.findViewById(R.id.text_time);
            duration = (TextView) view.findViewById(R.id.text_duration);
            note = (TextView) view.findViewById(R.id.text_note);
            options = (ImageView) view.findViewById(R.id.btn_options);
        }
    }
}
