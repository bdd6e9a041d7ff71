/*
 * Shows a splash screen while one-time startup work runs, then moves on to the main screen. Each
 * onResume starts a background task that syncs contacts and then deletes expired calls. When the
 * task finishes, it waits 200 ms on the main thread and calls openMainScreen, which swaps in
 * MainFragment only if the lock state allows it. The task holds the fragment through a weak
 * reference, and onDestroy cancels a task that is still running.
 */
package com.dallavan.callrecorder.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.superfeedbackforyou.media.callrecorder.R;

import java.lang.ref.WeakReference;

public class SplashFragment extends BaseViewFragment {


    public static Fragment newInstance() {
        return new SplashFragment();
    }

    /**
     * A new task is made on every onResume; onDestroy clears the field only if the task was still
     * running.
     */
    private SplashLoadTask loadTask;

    /**
     * A static class keeps no hidden link to the fragment, and the WeakReference lets the fragment
     * be freed while the work is still going.
     */
    private static class SplashLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SplashFragment> fragmentRef;

        public SplashLoadTask(SplashFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on the worker thread through doInBackground.
         */
        protected Void loadInBackground(Void... args) {
            // If the fragment has already been collected or has left its activity, the background
            // work is skipped.
            Activity activity = fragmentRef.get() != null ? fragmentRef.get().getActivity() : null;
            if (activity != null) {
                // The contact sync finishes before expired calls are deleted, and both use the
                // activity read at the start.
                CallUtils.syncContacts(activity.getApplicationContext());
                CallDatabaseHelper.getInstance(activity).deleteExpiredCalls(activity);
            }
            return null;
        }

        /**
         * Runs through onPostExecute on the main thread, so the Handler posts to the main looper;
         * the weak reference is checked again after the 200 ms delay because the fragment may be
         * gone by then.
         */
        protected void scheduleNavigation(Void result) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fragmentRef.get() != null) {
                        fragmentRef.get().openMainScreen();
                    }
                }
            }, 200);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            scheduleNavigation(result);
        }
    }

    public void openMainScreen() {
        // Navigation happens only when the app is unlocked or has no lock and the fragment is still
        // attached.
        // Otherwise the splash stays.
        if ((MainActivity.lockState == MainActivity.LOCK_STATE_NO_LOCK
                || MainActivity.lockState == MainActivity.LOCK_STATE_UNLOCKED) && getActivity() != null) {
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state, though the change may then be lost when that state is restored.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout,
                    MainFragment.newInstance()).commitAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onDestroy() {
        // Drops the background bitmap from the image view, if one is found, before the fragment is
        // destroyed.
        ImageView imageView = (ImageView)findView(R.id.img_bg);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        // Only a task that is still running is cancelled, with interruption; a task that already
        // finished may still have a delayed navigation pending, which openMainScreen's activity
        // check covers.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTask = new SplashLoadTask(this);
        loadTask.execute();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
