/*
 * Shows and edits the list of excluded phone numbers, which is kept as one ';'-separated string
 * under "excluded_numbers" in the default preferences. When the view is created, that string is
 * split and each number is paired with a name looked up in the contact preferences. The pairs are
 * sorted and handed to the adapter, and the add and delete dialogs then change both this in-memory
 * list and the stored string. Selection in the adapter drives the toolbar: with items selected,
 * the title shows the count, the menu group appears and the add button hides. Back clears a
 * selection before it leaves the screen.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dallavan.callrecorder.adapter.ExcludedNumberAdapter;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.model.ContactNumber;
import com.dallavan.callrecorder.view.ToastHelper;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.ArrayList;
import java.util.Collections;

public class ExcludedNumbersFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Positions in the list_choose_contact_from array that the source dialog shows;
     * showSourceDialog compares the clicked position against these, so they must follow the order
     * of that array's items.
     */
    private static final int SOURCE_TYPED = 0;
    private static final int SOURCE_PICKER = 1;

    private Toolbar toolbar;
    private FloatingActionButton addButton;
    private Menu menu;

    private ExcludedNumberAdapter adapter;
    /**
     * This is the same list object passed to the adapter, so adding or removing entries here shows
     * on screen after notifyDataSetChanged.
     */
    private ArrayList<ContactNumber> numbers;
    private SharedPreferences preferences;

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_excluded_numbers);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        menu = toolbar.getMenu();

        addButton = (FloatingActionButton) view.findViewById(R.id.btn_action);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog();
            }
        });
        showAddButton();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        numbers = new ArrayList<>();
        preferences = CallUtils.getDefaultPrefs(getActivity());
        SharedPreferences contactPrefs = CallUtils.getContactPrefs(getActivity());
        // Excluded numbers are stored as a ';'-separated list
        String excluded = preferences.getString("excluded_numbers", "");

        // An empty stored string leaves the list empty. Otherwise split drops the trailing empty
        // piece, so "111;222;" yields two entries, and a number with no saved contact gets a null
        // name.
        if (!TextUtils.isEmpty(excluded)) {
            String[] phones = excluded.split(";");
            for (String phone : phones) {
                String name = contactPrefs.getString(phone, null);
                numbers.add(new ContactNumber(phone, name));
            }
            // Collections.sort needs ContactNumber to be Comparable and orders the list by its
            // compareTo.
            Collections.sort(numbers);
        }

        adapter = new ExcludedNumberAdapter(getActivity(), numbers);
        // The count the adapter passes in is ignored; updateTitle reads the count from the adapter
        // again.
        adapter.setOnSelectionChangedListener(new ExcludedNumberAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int itemCount) {
                updateTitle();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void goBack() {
        // With a selection active, back only clears it and restores the default title and add
        // button; only when nothing is selected does the base class handle back.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddButton();
        } else {
            super.goBack();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean clicked = true;
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // After selectAll, the title shows the count only if every entry is selected (with
                // 3 numbers, "3"). Otherwise the default title and the add button return.
                adapter.selectAll();
                if (adapter.getSelectedCount() == numbers.size()) {
                    toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
                } else {
                    toolbar.setTitle(R.string.setting_excluded_numbers);
                    showAddButton();
                }
                break;
            case R.id.action_delete:
                if (adapter.getSelectedCount() > 0) {
                    showDeleteDialog();
                } else {
                    ToastHelper.show(getActivity(),
                            getString(R.string.msg_no_select_number),
                            Toast.LENGTH_SHORT);
                }
                break;
            default:
                // Unknown item ids return false, which tells the toolbar the click was not handled
                // here.
                clicked = false;
                break;
        }

        return clicked;
    }

    /**
     * Hides the selection menu group and shows the add button; hideAddButton does the reverse, so
     * the two controls are never visible together.
     */
    private void showAddButton() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        addButton.show();
    }

    private void hideAddButton() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        addButton.hide();
    }

    private void updateTitle() {
        int selected = adapter.getSelectedCount();

        // Zero restores the default screen, and any positive count becomes the title; a negative
        // count changes nothing.
        if (selected == 0) {
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddButton();
        } else if (selected > 0) {
            toolbar.setTitle(String.valueOf(selected));
            hideAddButton();
        }
    }

    private void showSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setItems(R.array.list_choose_contact_from, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Typing opens the number dialog, while picking replaces main_layout with the
                // contact list and adds the change to the back stack, so back returns to this
                // screen.
                if (position == SOURCE_TYPED) {
                    showAddNumberDialog();
                } else if (position == SOURCE_PICKER) {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_layout, ContactListFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                }
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    private void showAddNumberDialog() {
        // The EditText is final so the OK listener below can read it when the button is pressed.
        View view = View.inflate(getContext(), R.layout.dialog_add_number, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);

        // The built dialog is stored in the inherited dialog field before it is shown.
        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_add_new_number)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Input is trimmed and inner spaces removed, so " +1 555 0100 " becomes
                        // "+15550100". A number that starts with '+' must be digits after the plus
                        // signs and is passed to normalizePhone with the device's country dial
                        // code. Any other number must be all digits and is stored as typed, so
                        // "555-0100" is rejected.
                        String number = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(number)) {
                            number = number.replaceAll(" ", "");

                            if (number.startsWith("+")) {
                                if (TextUtils.isDigitsOnly(number.replace("+", ""))) {
                                    String dialCode = CallUtils.getCountryDialCode(getActivity());
                                    number = CallUtils.normalizePhone(number, dialCode);
                                } else {
                                    ToastHelper.show(getActivity(),
                                            getString(R.string.msg_incorrect_phone_number_format),
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                            } else {
                                if (!TextUtils.isDigitsOnly(number)) {
                                    ToastHelper.show(getActivity(),
                                            getString(R.string.msg_incorrect_phone_number_format),
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                            }

                            String savedNumbers = preferences.getString("excluded_numbers", "");
                            // Duplicates are checked against the in-memory list, not the stored
                            // string, and each failed check returns early without saving anything.
                            for (ContactNumber num : numbers) {
                                if (num.number.equalsIgnoreCase(number)) {
                                    ToastHelper.show(getActivity(),
                                            getString(R.string.msg_exist_number),
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            // Each entry ends with ';', so "111;" plus "222" becomes "111;222;";
                            // the delete step relies on this when it matches whole entries.
                            savedNumbers += number + ";";

                            preferences.edit().putString("excluded_numbers", savedNumbers).apply();
                            // The selection is cleared before the new entry is sorted into place
                            // and the adapter is refreshed.
                            adapter.clearSelection();

                            // The name comes from the contact preferences keyed by the normalized
                            // number, so it stays null when no contact is saved under that form.
                            SharedPreferences contactPrefs = CallUtils.getContactPrefs(getActivity());
                            String name = contactPrefs.getString(number, null);
                            numbers.add(new ContactNumber(number, name));
                            Collections.sort(numbers);
                            adapter.notifyDataSetChanged();

                        } else {
                            ToastHelper.show(getActivity(),
                                    getString(R.string.msg_number_empty),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // getWindow can return null, so the keyboard and animation settings are applied only when
        // a window exists; the visible soft-input state opens the keyboard for the field.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();

    }

    private void showDeleteDialog() {
        showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored string is read again here, and each selected number is
                        // removed from both it and the list. For "111;2111;", deleting "111" turns
                        // ";111;2111;" into ";2111;", and substring(1) leaves "2111;".
                        String savedNumbers = preferences.getString("excluded_numbers", "");
                        for (ContactNumber item : adapter.getSelectedItems()) {
                            // Match whole entries only, so a number that ends another one is not cut out of it
                            savedNumbers = (";" + savedNumbers).replace(";" + item.number + ";", ";").substring(1);
                            // List removal uses ContactNumber's equals to find the matching entry.
                            numbers.remove(item);
                        }
                        // The edited string is written once, after every selected number has been
                        // processed.
                        preferences.edit().putString("excluded_numbers", savedNumbers).apply();
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();

                        // The selection is empty now, so the default title and the add button come
                        // back.
                        toolbar.setTitle(R.string.setting_excluded_numbers);
                        showAddButton();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

}
