/*
 * Collects ObjectAnimators for one view at a time into one shared list. with switches the target
 * view and marks where its animators begin, and duration times only the current view's animators.
 * onEnd wraps the whole list in an AnimatorSet that plays them together and calls back once the
 * set ends. The chain works on one mutable object, so every step must come before onEnd.
 */
package com.elneren.player.hdvideo.VideoPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds property animations of one or more views that run together, for example
 * animate(top).translationY(-h, 0).duration(300).with(bottom).translationY(h, 0).duration(300)
 * .onEnd(listener). onEnd starts them, and the listener runs when they have ended.
 */
public class ViewAnimator {
    /**
     * Holds every view's animators in the order they were added; the AnimatorSet receives them all
     * at once.
     */
    private final List<Animator> animators = new ArrayList<>();
    private View view;
    /**
     * Where the animators of the current view start in the list; duration applies to those.
     */
    private int viewStart;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /**
     * Drops what the chain has queued so far.
     */
    public ViewAnimator reset() {
        animators.clear();
        viewStart = 0;
        return this;
    }

    public ViewAnimator translationY(float... values) {
        animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values));
        return this;
    }

    public ViewAnimator alpha(float... values) {
        animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, values));
        return this;
    }

    public ViewAnimator duration(long millis) {
        // Only indexes from viewStart on are touched. After
        // animate(top).translationY(..).with(bottom).alpha(..), viewStart is 1, so duration(300)
        // times the alpha animator and leaves the top one as it was. Animators added after a
        // duration call keep their own default.
        for (int i = viewStart; i < animators.size(); i++) {
            animators.get(i).setDuration(millis);
        }
        return this;
    }

    /**
     * The next calls animate this view, together with the ones before.
     */
    public ViewAnimator with(View next) {
        view = next;
        viewStart = animators.size();
        return this;
    }

    public ViewAnimator setup(AnimatorListeners.AnimationSetup setup) {
        // Hands the chain itself to the caller's routine, which can add steps before onEnd.
        setup.setup(this);
        return this;
    }

    public ViewAnimator onEnd(final AnimatorListeners.AnimationEndListener listener) {
        return start(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd();
            }
        });
    }

    public ViewAnimator onEnd(final AnimatorListeners.AnimationFinishListener listener) {
        return start(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationFinish();
            }
        });
    }

    private ViewAnimator start(final Runnable end) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // AnimatorSet also reports onAnimationEnd after a cancel, so the listener runs
                // whether the set finishes or is cancelled.
                end.run();
            }
        });
        // Each onEnd builds a new set from the whole list, so calling onEnd twice without reset
        // plays every animator queued so far again.
        set.start();
        return this;
    }

    public static class AnimatorListeners {
        public interface AnimationSetup {
            void setup(ViewAnimator animator);
        }

        public interface AnimationEndListener {
            void onAnimationEnd();
        }

        public interface AnimationFinishListener {
            void onAnimationFinish();
        }
    }
}
