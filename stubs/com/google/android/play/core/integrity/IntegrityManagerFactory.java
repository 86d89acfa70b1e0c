/*
 * Stand-in for Play Integrity's IntegrityManagerFactory. No Play Store runs here, so the manager
 * it makes always refuses: every token it is asked to prepare fails.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public final class IntegrityManagerFactory {
  private IntegrityManagerFactory() {}

  public static StandardIntegrityManager createStandard(Context context) {
    return request -> Tasks.forException(new IllegalStateException("Play Integrity is unavailable"));
  }
}
