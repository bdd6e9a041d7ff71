/*
 * Bottom sheet of actions for one recorded call. newInstance puts the call id and a tint color in
 * the arguments, onCreate loads the record from the call database, and setupDialog inflates the
 * sheet, fills it from that record and registers this fragment as the click listener of each
 * action row. onClick then routes each row: favorite toggle, share, call, details, add-to-contact
 * and history are handled here, while edit, cut and delete are handed to the target fragment when
 * it implements CallActionListener. Most actions dismiss the sheet; the favorite toggle keeps it
 * open and updates its row in place. All of these read the shared record field, so onCreate must
 * run before setupDialog and onClick.
 */
package com.dallavan.callrecorder.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.core.DialogUtils;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallActionSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Loaded once in onCreate from the id argument, read by setupDialog and every action in
     * onClick, and changed in place by the favorite toggle before it is written back.
     */
    private Record record;
    /**
     * Tint from the extra_color argument, used for the header background and for the color filter
     * of each action icon.
     */
    private int color;
    /**
     * favIcon and favText are kept as fields, unlike the other views, because onClick rewrites the
     * favorite row after each toggle.
     */
    private ImageView favIcon;

    private TextView favText;


    /**
     * Assigned in setupDialog and written only by showNote.
     */
    private TextView noteText;

    /**
     * Values travel in the arguments Bundle so they are still there when the fragment is
     * re-created; onCreate reads them back under the same keys, so a key renamed here must be
     * renamed there too.
     */
    public static CallActionSheetFragment newInstance(int id, int primaryColor) {
        CallActionSheetFragment fragment = new CallActionSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_call_id", id);
        bundle.putInt("extra_color", primaryColor);
        fragment.setArguments(bundle);
        return fragment;
    }


    private void share() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(record.getFilePath())));
        startActivity(Intent.createChooser(share, getString(R.string.share_to)));
    }


    /**
     * Only a non-empty note changes the label; for null or empty the layout's own text stays.
     */
    private void showNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            // The note goes in parentheses after the edit label inside a font tag, and the joined
            // string is parsed as HTML; for a note "late" the label reads as the edit text
            // followed by " (late)" in the tag's color.
            noteText.setText(Html.fromHtml(getString(R.string.action_edit_note)
                    + " <font color='#109c56'>(" + note + ")</font>"));
        }
    }

    @Override
    public void onClick(View view) {
        // Each case matches a row whose listener is attached at the end of setupDialog.
        switch (view.getId()) {
            case R.id.action_call:
                // ACTION_CALL needs the CALL_PHONE permission to place the call.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + record.getPhoneNumber()));
                startActivity(intent);
                dismiss();
                break;
            case R.id.action_add_to_fav:
                // The flag is flipped on the in-memory record and the whole record is written
                // back. The returned row count only decides whether the other tabs are refreshed:
                // with 0 rows updated no refresh is asked for, yet the icon and label below still
                // follow the flipped flag.
                record.setFavorite(!record.isFavorite());
                int count = CallDatabaseHelper.getInstance(getActivity()).updateCall(record);
                if (count > 0)
                    ((CallsListFragment) getTargetFragment()).refreshOtherTabs();
                // Same icon and label pairs as in setupDialog: a favorite shows the filled icon
                // with the remove label, otherwise the outline icon with the add label.
                if (record.isFavorite()) {
                    favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                    favText.setText(R.string.action_remove_favorites_list);
                } else {
                    favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    favText.setText(R.string.action_add_to_favorites_list);
                }
                break;
            case R.id.action_edit:

                // Edit, cut and delete are only forwarded to the target. If the target does not
                // implement CallActionListener, the sheet closes and nothing else happens.
                if (getTargetFragment() instanceof CallActionListener) {
                    ((CallActionListener) getTargetFragment()).onEditRecord(record);
                }
                dismiss();
                break;
            case R.id.action_cut:
                // Selection mode in the main activity is ended before the record is handed over to
                // be cut.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).finishSelection();
                if (getTargetFragment() instanceof CallActionListener) {
                    ((CallActionListener) getTargetFragment()).onCutRecord(record);
                }
                dismiss();
                break;
            case R.id.action_delete:
                if (getTargetFragment() instanceof CallActionListener) {
                    ((CallActionListener) getTargetFragment()).onDeleteRecord(record);
                }
                dismiss();
                break;
            case R.id.action_share:
                share();
                break;
            case R.id.action_history:
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).finishSelection();
                // The history screen for this number replaces the main container and is put on the
                // back stack, so back returns to the current list; selection mode is ended first.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, CallHistoryFragment.newInstance(record.getPhoneNumber(), record.getPeopleName()))
                        .addToBackStack(null).commit();
                dismiss();
                break;
            case R.id.action_add_to_contact:
                // add contact
                Intent addContact = new Intent(Intent.ACTION_INSERT);
                addContact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, record.getPhoneNumber());
                // The contact editor opens prefilled with the number. It is started from the
                // activity, so the result goes to the activity and not to this sheet, which is
                // dismissed right after.
                getActivity().startActivityForResult(addContact, 3);
                dismiss();
                break;
            case R.id.action_detail:
                // The detail text is joined from string resources: the phone number, the contact
                // name only when present, the call time as hour:minute followed by abbreviated
                // month, two-digit day and four-digit year, then duration and file path. It is
                // shown in a separate alert dialog, so it stays up after this sheet is dismissed.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());
                String detail = getString(R.string.detail_phone_number, record.getPhoneNumber());
                if (!TextUtils.isEmpty(record.getPeopleName())) {
                    detail += getString(R.string.detail_contact_name, record.getPeopleName());
                }
                detail += getString(R.string.detail_call_at, sdf.format(new Date(record.getCallAt())))
                        + getString(R.string.detail_duration, CallUtils.formatDuration(record.getFileDuration()))
                        + getString(R.string.detail_file_path, record.getFilePath());
                DialogUtils.createAlertDialog(getActivity(), getString(R.string.action_detail), detail).show();
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getArguments().getInt("extra_call_id");
        // setupDialog and onClick read record directly, so the id from newInstance is expected to
        // match a stored call.
        record = CallDatabaseHelper.getInstance(getActivity()).getCallById(id);
        color = getArguments().getInt("extra_color");
    }

    @Override
    public void onPause() {
        SharedPreferences prefs = CallUtils.getDefaultPrefs(getActivity());
        // With the enable_app_lock preference on, the sheet is dismissed on every pause, the same
        // rule BaseDialogFragment applies to its dialog; with it off the sheet survives a pause.
        if (prefs.getBoolean("enable_app_lock", false)) {
            dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Lollipop and later the window height is reset to wrap its content. This runs in
        // onStart, after setupDialog has set the content view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Runs after onCreate, so record and color are already loaded here.
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_action_bottom_sheet, null);
        TextView name = (TextView) contentView.findViewById(R.id.text_people_name);
        ImageView callTypeIcon = (ImageView) contentView.findViewById(R.id.ic_call_type);
        favIcon = (ImageView) contentView.findViewById(R.id.ic_fav);
        favText = (TextView) contentView.findViewById(R.id.text_fav);
        TextView callAt = (TextView) contentView.findViewById(R.id.text_call_at);
        TextView duration = (TextView) contentView.findViewById(R.id.text_duration);
        noteText = (TextView) contentView.findViewById(R.id.text_note);
        ImageView editIcon = (ImageView) contentView.findViewById(R.id.ic_edit);
        ImageView deleteIcon = (ImageView) contentView.findViewById(R.id.ic_delete);
        ImageView shareIcon = (ImageView) contentView.findViewById(R.id.ic_share);
        ImageView historyIcon = (ImageView) contentView.findViewById(R.id.ic_history);
        ImageView uploadIcon = (ImageView) contentView.findViewById(R.id.ic_upload);
        ImageView addToContactIcon = (ImageView) contentView.findViewById(R.id.ic_contact);
        ImageView detailIcon = (ImageView) contentView.findViewById(R.id.ic_detail);
        ImageView cutIcon = (ImageView) contentView.findViewById(R.id.ic_cut);
        LinearLayout llHeader = (LinearLayout) contentView.findViewById(R.id.ll_header);

        // The primary color tints the header and every action icon except favIcon, which gets its
        // tint below once its image is chosen.
        llHeader.setBackgroundColor(color);
        editIcon.setColorFilter(color);
        deleteIcon.setColorFilter(color);
        shareIcon.setColorFilter(color);
        historyIcon.setColorFilter(color);
        uploadIcon.setColorFilter(color);
        addToContactIcon.setColorFilter(color);
        detailIcon.setColorFilter(color);
        cutIcon.setColorFilter(color);

        // With no contact name, the header shows the number and the add-to-contact row is offered;
        // with a name, that row is hidden.
        if (TextUtils.isEmpty(record.getPeopleName())) {
            name.setText(record.getPhoneNumber());
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
        } else {
            name.setText(record.getPeopleName());
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
        }

        // Incoming calls show the received icon; any other type shows the made icon.
        if (record.getType() == Record.TYPE_INCOMING) {
            callTypeIcon.setImageResource(R.drawable.ic_call_received_white_24dp);
        } else {
            callTypeIcon.setImageResource(R.drawable.ic_call_made_white_24dp);
        }

        // The header shows only duration and hour:minute; the full date appears in the detail
        // dialog.
        duration.setText("(" + CallUtils.formatDuration(record.getFileDuration()) + ")");
        callAt.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(record.getCallAt())));

        if (record.isFavorite()) {
            favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
            favText.setText(R.string.action_remove_favorites_list);

        } else {
            favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            favText.setText(R.string.action_add_to_favorites_list);
        }
        favIcon.setColorFilter(color);


        showNote(record.getNote());

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // When the activity's main container already holds a history screen, the history row is
        // hidden, so a history screen is never opened on top of another.
        if (fragment instanceof CallHistoryFragment) {
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
        }

        dialog.setContentView(contentView);
        // Listeners go on the row containers, not on the icons tinted above.
        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_edit).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);

        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_history).setOnClickListener(this);
        contentView.findViewById(R.id.action_upload).setOnClickListener(this);

        contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
        contentView.findViewById(R.id.action_call).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);
        contentView.findViewById(R.id.action_cut).setOnClickListener(this);
    }


    /**
     * interface for receive event from Bottom sheet
     */
    interface CallActionListener {


        /**
         * @param record: selected calls
         */
        void onEditRecord(Record record);


        /**
         * @param record: selected calls
         */
        void onDeleteRecord(Record record);

        /**
         * @param record: selected calls
         */
        void onCutRecord(Record record);
    }
}
