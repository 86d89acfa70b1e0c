/*
 * Stand-in for Play services' Task: the result of work that has already finished, holding either
 * a result or the failure that ended it.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
  final TResult result;
  final Exception failure;

  Task(TResult result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }
}
