/*
 * Checks one RRset against each KeyEntry it receives by passing that entry to
 * ValidatingResolver.checkKeyEntryForRRset. Along with it go the key cache map, the DNSKEY index,
 * the shared failure counter, a list and the Executor, all captured at construction.
 */
package org.xbill.DNS.dnssec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class KeyEntryValidationFunction implements Function {

  public KeyEntryValidationFunction(
      ValidatingResolver resolver,
      SRRset rrset,
      SMessage message,
      Map keyCache,
      int dnskeyIndex,
      AtomicInteger failCount,
      List list,
      Executor executor) {
    this.resolver = resolver;
    this.rrset = rrset;
    this.message = message;
    this.map = keyCache;
    this.index = dnskeyIndex;
    // Only the reference to the AtomicInteger is kept, so any change other holders make to it is
    // visible here.
    this.counter = failCount;
    this.list = list;
    this.executor = executor;
  }

  @Override
  public Object apply(Object entry) {
    // The input must be a KeyEntry or null for the cast to succeed.
    return ValidatingResolver.checkKeyEntryForRRset(
        resolver, rrset, message, map, index, counter, list, executor, (KeyEntry) entry);
  }

  public final ValidatingResolver resolver;

  public final SRRset rrset;

  public final SMessage message;

  public final Map map;

  public final int index;

  public final AtomicInteger counter;

  public final List list;

  public final Executor executor;
}
