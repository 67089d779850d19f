/*
 * Six view animations, three showing a view and three hiding it, each built as a set of property
 * animators that run together. A caller gets a Composer from a technique, may set a duration and
 * an end callback, then calls playOn. playOn asks the technique for fresh animators for that view,
 * plays them and returns the running set with its view. Each playOn builds new animators, so one
 * composer can play on several views.
 */
package com.jrummyapps.android.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * View animations: each technique animates a view in or out; its composer sets the duration and
 * what runs at the end, then plays it on a view.
 */
public enum Technique {

  FADE_IN_UP {
    @Override
    Animator[] animators(View target) {
      // The slide starts a quarter of the view's current height below its place, e.g. 50 px for a
      // 200 px view; a view with no height yet does not move.
      return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f),
          ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, target.getHeight() / 4f, 0f)};
    }
  },
  FADE_IN {
    @Override
    Animator[] animators(View target) {
      return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f)};
    }
  },
  ZOOM_IN {
    @Override
    Animator[] animators(View target) {
      // Grows from 45% to full size about the view's pivot while fading in.
      return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f),
          ObjectAnimator.ofFloat(target, View.SCALE_X, 0.45f, 1f), ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.45f, 1f)};
    }
  },
  FADE_OUT_DOWN {
    @Override
    Animator[] animators(View target) {
      return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f),
          ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0f, target.getHeight() / 4f)};
    }
  },
  FADE_OUT {
    @Override
    Animator[] animators(View target) {
      return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f)};
    }
  },
  ZOOM_OUT {
    @Override
    Animator[] animators(View target) {
      return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f),
          ObjectAnimator.ofFloat(target, View.SCALE_X, 1f, 0.3f), ObjectAnimator.ofFloat(target, View.SCALE_Y, 1f, 0.3f)};
    }
  };

  abstract Animator[] animators(View target);

  public Composer getComposer() {
    return new Composer(this);
  }

  /**
   * Called when an animation ends.
   */
  public interface AnimatorCallback {

    void call(SimpleAnimator animator);
  }

  /**
   * An animation playing on a view.
   */
  public static final class SimpleAnimator {

    public final View target;
    public final AnimatorSet animatorSet;

    SimpleAnimator(View target, AnimatorSet animatorSet) {
      this.target = target;
      this.animatorSet = animatorSet;
    }
  }

  public static final class Composer {

    private final Technique technique;
    /**
     * Milliseconds used when duration is never called.
     */
    private long duration = 1000;
    private AnimatorCallback onEnd;

    Composer(Technique technique) {
      this.technique = technique;
    }

    public Composer duration(int milliseconds) {
      this.duration = milliseconds;
      return this;
    }

    public Composer onEnd(AnimatorCallback callback) {
      this.onEnd = callback;
      return this;
    }

    public SimpleAnimator playOn(View target) {
      AnimatorSet set = new AnimatorSet();
      // playTogether starts every animator of the technique at once, and setDuration on the set
      // then gives each the same length.
      set.playTogether(technique.animators(target));
      set.setDuration(duration);
      final SimpleAnimator animator = new SimpleAnimator(target, set);
      if (onEnd != null) {
        // The callback is copied when play starts, so a later onEnd call on this composer does not
        // change an animation already running.
        final AnimatorCallback callback = onEnd;
        set.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            callback.call(animator);
          }
        });
      }
      set.start();
      return animator;
    }
  }
}
