/*
 * Dispatches one step of response validation to ValidatingResolver according to type: the NSEC
 * check continuation, the finishing step, or a per-RRset key check. The two constructors fill the
 * generic fields responseOrRRset and stateOrCounter with different types. apply casts them back by
 * type, so the constructor used decides which casts are valid.
 */
package org.xbill.DNS.dnssec;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.xbill.DNS.Message;

public final class KeyStepFunction implements Function {

  public KeyStepFunction(
      ValidatingResolver resolver,
      SMessage message,
      Message response,
      Nsec3ValidationState iterations,
      Executor executor,
      int type) {
    // Callers pass 0 or 1 here; any other value sends apply to the key check branch, whose SRRset
    // cast does not fit the Message stored by this constructor.
    this.type = type;
    this.resolver = resolver;
    this.message = message;
    this.responseOrRRset = response;
    this.stateOrCounter = iterations;
    this.executor = executor;
  }

  public KeyStepFunction(
      ValidatingResolver resolver,
      SRRset keyRRset,
      SMessage selfResponse,
      AtomicInteger counter,
      Executor executor) {
    // This constructor always selects the key lookup branch, matching the SRRset and AtomicInteger
    // it stores.
    this.type = TYPE_KEY_LOOKUP;
    this.resolver = resolver;
    this.responseOrRRset = keyRRset;
    this.message = selfResponse;
    this.stateOrCounter = counter;
    this.executor = executor;
  }

  @Override
  public Object apply(Object o) {
    switch (type) {
      case TYPE_NSEC_CHECK:
        // The cast to Void succeeds only for null, since Void has no instances, so this branch
        // fits a stage that completes without a value.
        return ValidatingResolver.continueResponseValidation(
            resolver, message, (Message) responseOrRRset, (Nsec3ValidationState) stateOrCounter, executor, (Void) o);
      case TYPE_KEY_CACHE:
        return ValidatingResolver.finishResponseValidation(
            resolver, message, (Message) responseOrRRset, (Nsec3ValidationState) stateOrCounter, executor, (Void) o);
      default:
        // Reached for TYPE_KEY_LOOKUP and for any unlisted type; the input must be a KeyEntry or
        // null.
        return ValidatingResolver.checkRRsetKey(
            resolver, (SRRset) responseOrRRset, message, (AtomicInteger) stateOrCounter, executor, (KeyEntry) o);
    }
  }

  private static final int TYPE_NSEC_CHECK = 0;
  private static final int TYPE_KEY_CACHE = 1;
  private static final int TYPE_KEY_LOOKUP = 2;

  public final int type;

  public final ValidatingResolver resolver;

  public final SMessage message;

  // Message for the first two types, SRRset for TYPE_KEY_LOOKUP
  public final Object responseOrRRset;

  // Nsec3ValidationState for the first two types, AtomicInteger for TYPE_KEY_LOOKUP
  public final Object stateOrCounter;

  public final Executor executor;
}
