/*
 * Drives a four-digit passcode keypad for three uses chosen by the action argument: setting or
 * changing the password, unlocking the app, and turning the app lock off. onCreate reads the
 * stored "password" and picks the starting step, setupViews wires the digit and delete buttons,
 * and each tap goes through addDigit, which joins the digits into a string and calls verifyInput
 * once the fourth arrives. verifyInput either checks the unlock step at once or, after a 300 ms
 * delay, advances the set-password sequence from current to new to retype, saving the password and
 * lock flag when both entries match. Results also go to the static MainActivity.lockState and,
 * when present, to the target fragment's onActivityResult.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.view.ToastHelper;
import com.superfeedbackforyou.media.callrecorder.R;

public class PasscodeFragment extends BaseDialogFragment {
    // set the password
    public static final String ACTION_SET_PASSWORD = "action_set_password";
    // enter the password to unlock screen
    public static final String ACTION_ENTER_PASSWORD = "action_enter_password";
    /**
     * Enter the current password to switch the app lock off.
     */
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";

    /**
     * Step values only need to differ from one another; they are compared, never used as amounts.
     */
    public static final int STEP_ENTER_CURRENT = 88;
    public static final int STEP_ENTER_NEW = 89;
    public static final int STEP_RETYPE = 96;
    public static final int STEP_UNLOCK = 97;

    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Index i holds the button for digit i, so each click handler can pass its index as the digit.
     */
    private Button[] digitButtons = new Button[10];
    /**
     * One indicator per entered digit: filled while a digit is held at that place, bordered
     * otherwise.
     */
    private ImageView[] circleViews = new ImageView[4];
    private int[] digits = new int[4];

    private SharedPreferences prefs;
    private String savedPassword;
    private String action;
    /**
     * Number of digits entered so far, 0 to 4; it also indexes the next circle and the next slot
     * in digits.
     */
    private int digitCount = 0;
    /**
     * The first entry (current, new or unlock password) and the retyped entry, each rebuilt from
     * digits once four are in.
     */
    private String inputPassword1 = "";
    private String inputPassword2 = "";

    /**
     * Kept only when the action is none of the three; onCreate overwrites it for each known
     * action.
     */
    private int step = STEP_ENTER_NEW;

    private Vibrator vibrator;

    private void addDigit(int digit) {
        // Extra taps are ignored while four digits are held, which covers the 300 ms until
        // verifyInput's delayed reset sets the count back to 0.
        if (digitCount >= 4) {
            return;
        }
        circleViews[digitCount].setImageResource(R.drawable.circle);
        digits[digitCount] = digit;
        digitCount++;
        if (digitCount == 4) {
            // Only the retype step fills the second string, so the new password from the step
            // before stays in the first for comparison.
            if (step != STEP_RETYPE) {
                inputPassword1 = "";
            } else {
                inputPassword2 = "";
            }
            // Each int is appended as decimal text, so taps 1, 0, 2, 9 give "1029".
            for (int i : digits) {
                if (step == STEP_RETYPE) {
                    inputPassword2 += i;
                } else {
                    inputPassword1 += i;
                }
            }

            verifyInput();
        }
    }

    private void verifyInput() {
        // Unlock is checked at once with no delay; a wrong entry gets an immediate toast and
        // vibration, and the circles and count are cleared 300 ms later.
        if (step == STEP_UNLOCK) {
            // verify the stored password
            if (inputPassword1.equals(savedPassword)) {
                // password matched
                if (ACTION_ENTER_PASSWORD.equals(action)) {
                    MainActivity.lockState = MainActivity.LOCK_STATE_UNLOCKED;
                    ((MainActivity) getActivity()).returnToMainFragment();
                } else if (ACTION_DISABLE_PASS.equals(action)) {
                    // Clearing both the flag and the stored password means a later set-password
                    // run starts at STEP_ENTER_NEW.
                    MainActivity.lockState = MainActivity.LOCK_STATE_NO_LOCK;
                    prefs.edit().putBoolean("enable_app_lock", false).apply();
                    prefs.edit().putString("password", null).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_disable_app_lock), Toast.LENGTH_SHORT);
                    if (getTargetFragment() != null) {
                        // report that the app lock was disabled
                        getTargetFragment().onActivityResult(4, 17, null);
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 4; i++) {
                            circleViews[i].setImageResource(R.drawable.border_circle);
                        }
                        digitCount = 0;
                    }
                }, 300);
                ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                vibrator.vibrate(300);
            }
            return;
        }

        // The delay lets the fourth filled circle show before the step changes and the circles are
        // cleared at the end of this runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (step) {
                    case STEP_ENTER_CURRENT:
                        // A wrong current password leaves the step unchanged, so the user
                        // re-enters it after the reset below.
                        if (inputPassword1.equals(savedPassword)) {
                            step = STEP_ENTER_NEW;
                            titleView.setText(R.string.enter_new_password);
                        } else {
                            ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                            vibrator.vibrate(300);
                        }
                        break;
                    case STEP_ENTER_NEW:
                        // The new password stays in inputPassword1 for the retype comparison.
                        step = STEP_RETYPE;
                        titleView.setText(R.string.retype_password);
                        break;
                    case STEP_RETYPE:
                        if (inputPassword1.equals(inputPassword2)) {
                            if (getTargetFragment() != null) {
                                // report that the app lock was enabled
                                getTargetFragment().onActivityResult(4, 16, null);
                            }
                            ToastHelper.show(getActivity(), getString(R.string.msg_set_password_success), Toast.LENGTH_SHORT);
                            MainActivity.lockState = MainActivity.LOCK_STATE_UNLOCKED;
                            // Stores the four-digit string, the same form that onCreate later
                            // reads into savedPassword and unlock compares against.
                            prefs.edit().putString("password", inputPassword2).apply();
                            prefs.edit().putBoolean("enable_app_lock", true).apply();
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            ToastHelper.show(getActivity(), getString(R.string.msg_retype_pass_not_match), Toast.LENGTH_SHORT);
                            // A mismatch restarts from the new password, not the current one,
                            // since that was already verified.
                            step = STEP_ENTER_NEW;
                            titleView.setText(R.string.enter_new_password);
                            vibrator.vibrate(300);
                        }
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < 4; i++) {
                    circleViews[i].setImageResource(R.drawable.border_circle);
                }
                digitCount = 0;
            }
        }, 300);
    }

    public static PasscodeFragment newInstance(String action) {
        Bundle args = new Bundle();
        args.putString("extra_pass_action", action);
        PasscodeFragment fragment = new PasscodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The unlock screen has no toolbar and therefore no back arrow.
        if (action.equals(ACTION_ENTER_PASSWORD)) {
            toolbar.setVisibility(View.GONE);
        } else {
            if (action.equals(ACTION_SET_PASSWORD)) {
                toolbar.setTitle(R.string.title_set_password);
            } else if (action.equals(ACTION_DISABLE_PASS)) {
                toolbar.setTitle(R.string.title_disable_app_lock);
            }
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    private void setupViews(View view) {
        titleView = (TextView) view.findViewById(R.id.text_title);
        // STEP_RETYPE is never a starting step, so it has no title here.
        switch (step) {
            case STEP_ENTER_CURRENT:
                titleView.setText(R.string.enter_current_password);
                break;
            case STEP_ENTER_NEW:
                titleView.setText(R.string.enter_new_password);
                break;
            case STEP_UNLOCK:
                titleView.setText(R.string.title_enter_password);
                break;
            default:
                break;
        }

        digitButtons[0] = (Button) view.findViewById(R.id.btn_0);
        digitButtons[1] = (Button) view.findViewById(R.id.btn_1);
        digitButtons[2] = (Button) view.findViewById(R.id.btn_2);
        digitButtons[3] = (Button) view.findViewById(R.id.btn_3);
        digitButtons[4] = (Button) view.findViewById(R.id.btn_4);
        digitButtons[5] = (Button) view.findViewById(R.id.btn_5);
        digitButtons[6] = (Button) view.findViewById(R.id.btn_6);
        digitButtons[7] = (Button) view.findViewById(R.id.btn_7);
        digitButtons[8] = (Button) view.findViewById(R.id.btn_8);
        digitButtons[9] = (Button) view.findViewById(R.id.btn_9);

        circleViews[0] = (ImageView) view.findViewById(R.id.image_circle_1);
        circleViews[1] = (ImageView) view.findViewById(R.id.image_circle_2);
        circleViews[2] = (ImageView) view.findViewById(R.id.image_circle_3);
        circleViews[3] = (ImageView) view.findViewById(R.id.image_circle_4);

        // Pressed text is dark gray, otherwise white; the pressed state must come first because
        // the empty state set matches any state.
        ColorStateList textStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.DKGRAY,
                        Color.WHITE
                }
        );
        TextView deleteButton = (TextView) view.findViewById(R.id.btn_del);
        deleteButton.setTextColor(textStateList);

        for (int i = 0; i < 10; ++i) {
            // A final copy of i lets each listener capture its own digit.
            final int digit = i;
            digitButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDigit(digit);
                }
            });
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the last digit; its value stays in digits but is overwritten by the
                // next addDigit.
                if (digitCount > 0) {
                    circleViews[digitCount - 1].setImageResource(R.drawable.border_circle);
                    digitCount--;
                }
            }
        });
    }

    @Override
    public void goBack() {
        // On the unlock screen, back closes the whole activity instead of popping this fragment.
        if (ACTION_ENTER_PASSWORD.equals(action)) {
            getActivity().finish();
        } else {
            super.goBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = CallUtils.getDefaultPrefs(getActivity());
        savedPassword = prefs.getString("password", null);
        action = getArguments().getString("extra_pass_action");
        // Unlock and disable both start at STEP_UNLOCK and differ only in what verifyInput does on
        // a match.
        if (ACTION_ENTER_PASSWORD.equals(action) || action.equals(ACTION_DISABLE_PASS)) {
            step = STEP_UNLOCK;
        }
        // With a stored password the change starts by verifying the current one; without one it
        // goes straight to entering a new password.
        if (ACTION_SET_PASSWORD.equals(action)) {
            if (TextUtils.isEmpty(savedPassword)) {
                step = STEP_ENTER_NEW;
            } else {
                step = STEP_ENTER_CURRENT;
            }
        }
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }
}
