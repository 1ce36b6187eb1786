/*
 * Verifies one RRset against each KeyEntry it receives by forwarding the entry to
 * ValidatingResolver.verifyRRsetWithKey. The key cache, two name lists, an int array and two
 * counters go along with it, and the call's result is returned as-is.
 */
package org.xbill.DNS.dnssec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class RRsetValidationFunction implements Function {

  public RRsetValidationFunction(
      ValidatingResolver resolver,
      SRRset rrset,
      SMessage message,
      Map keyCache,
      List nsKeyNames,
      List nsName,
      int[] matchType,
      AtomicInteger failCount,
      AtomicInteger validCount,
      Executor executor) {
    this.resolver = resolver;
    this.rrset = rrset;
    this.message = message;
    this.map = keyCache;
    // Parameter and field names differ: nsKeyNames becomes pending, nsName becomes results,
    // matchType becomes counts, failCount becomes failures and validCount becomes counter. Keep
    // this in mind when tracing arguments into verifyRRsetWithKey.
    this.pending = nsKeyNames;
    this.results = nsName;
    this.counts = matchType;
    this.failures = failCount;
    this.counter = validCount;
    this.executor = executor;
  }

  @Override
  public Object apply(Object entry) {
    return ValidatingResolver.verifyRRsetWithKey(
        resolver, rrset, message, map, pending, results, counts, failures, counter, executor, (KeyEntry) entry);
  }

  public final ValidatingResolver resolver;

  public final SRRset rrset;

  public final SMessage message;

  public final Map map;

  public final List pending;

  public final List results;

  public final int[] counts;

  public final AtomicInteger failures;

  public final AtomicInteger counter;

  public final Executor executor;
}
