/*
 * Wraps the Guava TimeLimiter call, proxy and run methods so callers can pass a java.time.Duration
 * in place of a long amount and a TimeUnit. Each method turns the Duration into nanoseconds with
 * Internal.toNanosSaturated and hands the call to the given TimeLimiter with TimeUnit.NANOSECONDS.
 * The class keeps no state, so every call works only on its arguments.
 */
package com.google.common.util.concurrent;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utility class for TimeLimiter using Duration.
 */
public final class TimeLimiters {

  /** See {@link TimeLimiter#callUninterruptiblyWithTimeout}. */
  @CanIgnoreReturnValue
  public static Object callUninterruptiblyWithTimeout(
    TimeLimiter timeLimiter, Callable callable, Duration timeout)
    throws ExecutionException, TimeoutException {
    // Callable and Class are raw types here, so the result comes back as Object and the caller
    // must cast it to the expected type.
    return timeLimiter.callUninterruptiblyWithTimeout(
      callable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
  }

  /** See {@link TimeLimiter#callWithTimeout}. */
  @CanIgnoreReturnValue
  public static Object callWithTimeout(
    TimeLimiter timeLimiter, Callable callable, Duration timeout)
    throws InterruptedException, ExecutionException, TimeoutException {
    // A Duration too long to fit in a long count of nanoseconds is clamped by the saturated
    // conversion, so the call does not throw ArithmeticException as Duration.toNanos would.
    return timeLimiter.callWithTimeout(
      callable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
  }

  /** See {@link TimeLimiter#newProxy}. */
  public static Object newProxy(
    TimeLimiter timeLimiter, Object target, Class interfaceType, Duration timeout) {
    // The proxy keeps the converted nanosecond limit and applies it to each method call made on
    // interfaceType.
    return timeLimiter.newProxy(
      target, interfaceType, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
  }

  /** See {@link TimeLimiter#runUninterruptiblyWithTimeout}. */
  public static void runUninterruptiblyWithTimeout(
    TimeLimiter timeLimiter, Runnable runnable, Duration timeout) throws TimeoutException {
    timeLimiter.runUninterruptiblyWithTimeout(
      runnable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
  }

  /** See {@link TimeLimiter#runWithTimeout}. */
  public static void runWithTimeout(
    TimeLimiter timeLimiter, Runnable runnable, Duration timeout)
    throws InterruptedException, TimeoutException {
    timeLimiter.runWithTimeout(runnable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
  }
}
