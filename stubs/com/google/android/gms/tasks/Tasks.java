/* Stand-in for Play services' Tasks: makes finished tasks and awaits them. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
  private Tasks() {}

  public static <TResult> Task<TResult> forException(Exception failure) {
    return new Task<>(null, failure);
  }

  /** Returns the task's result, or throws its failure wrapped in an ExecutionException. */
  public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit) throws ExecutionException {
    if (task.failure != null) throw new ExecutionException(task.failure);
    return task.result;
  }
}
