/*
 * Callers build a FragmentInfo, set animators if they want them, and pass it to addFragment or
 * replaceFragment. Both of these build their transaction in begin, which applies the animators and
 * the back-stack entry. removeFragment and setService find fragments by tag in the same manager.
 * Every commit uses commitAllowingStateLoss, so a transaction made after state is saved does not
 * throw, but it can be lost if the activity is later restored.
 */
package com.miui.radio.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.listener.ServiceListener;

/**
 * Places fragments, described by a FragmentInfo, through one FragmentManager (an activity's or a
 * fragment's child manager), and hands the playback service to the fragments found by tag.
 */
public class FragmentDelegate {
    private final FragmentManager mFragmentManager;
    private final Activity mActivity;

    public FragmentDelegate(FragmentManager fm, Activity activity) {
        mFragmentManager = fm;
        mActivity = activity;
    }

    /**
     * A fragment already held under the tag (restored with its activity) is kept and returned.
     */
    public Fragment addFragment(FragmentInfo info) {
        // Looking up the tag first keeps at most one fragment per tag in this manager, even across
        // a restore.
        Fragment fragment = mFragmentManager.findFragmentByTag(info.mTag);
        if (fragment == null) {
            fragment = Fragment.instantiate(mActivity, info.mClassName, info.mArgs);
            FragmentTransaction ft = begin(info);
            ft.add(info.mContainerId, fragment, info.mTag);
            ft.commitAllowingStateLoss();
        }
        return fragment;
    }

    public void replaceFragment(FragmentInfo info) {
        // Unlike addFragment, this always makes a new instance, even when one with the tag exists,
        // and removes whatever the container held.
        Fragment fragment = Fragment.instantiate(mActivity, info.mClassName, info.mArgs);
        FragmentTransaction ft = begin(info);
        ft.replace(info.mContainerId, fragment, info.mTag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns false when no fragment carries the tag; nothing is committed then.
     */
    public boolean removeFragment(String tag) {
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            return false;
        }
        mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        return true;
    }

    public void setService(IRadioPlaybackService service, String[] tags) {
        if (tags == null) {
            return;
        }
        // Tags with no fragment, or with one that does not implement ServiceListener, are skipped.
        // A null service is passed on as is, so fragments can drop their reference.
        for (String tag : tags) {
            Fragment fragment = mFragmentManager.findFragmentByTag(tag);
            if (fragment instanceof ServiceListener) {
                ((ServiceListener) fragment).setService(service);
            }
        }
    }

    /**
     * Uses the manager passed in, not this delegate's, so any manager can be checked; an absent
     * fragment counts as not hidden.
     */
    public boolean isFragmentHidden(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment != null && fragment.isHidden();
    }

    private FragmentTransaction begin(FragmentInfo info) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // When any of the four ids is nonzero, all four are applied; the ones that are 0 give no
        // animation for that transition.
        if (info.mEnter != 0 || info.mExit != 0 || info.mPopEnter != 0 || info.mPopExit != 0) {
            ft.setCustomAnimations(info.mEnter, info.mExit, info.mPopEnter, info.mPopExit);
        }
        if (info.mAddToBackStack) {
            // The back-stack entry is named by the tag, so it can be popped by that name.
            ft.addToBackStack(info.mTag);
        }
        return ft;
    }

    /**
     * What to place: the fragment's class and tag, its arguments, its container view, whether Back
     * undoes it, and its animators (R.animator, 0 for none).
     */
    public static class FragmentInfo {
        final String mClassName;
        final String mTag;
        final Bundle mArgs;
        final int mContainerId;
        final boolean mAddToBackStack;
        int mEnter;
        int mExit;
        int mPopEnter;
        int mPopExit;

        public FragmentInfo(String className, String tag, Bundle args, int containerId) {
            // Without the flag, the fragment is not put on the back stack, so Back does not undo
            // it.
            this(className, tag, args, containerId, false);
        }

        public FragmentInfo(String className, String tag, Bundle args, int containerId,
                boolean addToBackStack) {
            mClassName = className;
            mTag = tag;
            mArgs = args;
            mContainerId = containerId;
            mAddToBackStack = addToBackStack;
        }

        public void setAnimation(int enter, int exit, int popEnter, int popExit) {
            mEnter = enter;
            mExit = exit;
            mPopEnter = popEnter;
            mPopExit = popExit;
        }

        public void setDefaultAnimation() {
            setAnimation(R.animator.slide_right_enter, R.animator.slide_left_exit,
                    R.animator.slide_left_enter, R.animator.slide_right_exit);
        }
    }
}
