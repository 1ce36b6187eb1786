/*
 * Acts as a two-argument completion handler. It passes a result and a Throwable, together with the
 * captured message, query name, int index and NSEC3 state, to
 * ValidatingResolver.handleValidationCompletion.
 */
package org.xbill.DNS.dnssec;

import java.util.function.BiFunction;

import org.xbill.DNS.Name;

public final class ValidationResultBiFunction implements BiFunction {

  public ValidationResultBiFunction(
      ValidatingResolver resolver, SMessage message, Name qname, int qtype, Nsec3ValidationState iterations) {
    this.resolver = resolver;
    this.message = message;
    this.name = qname;
    // The qtype parameter is stored in the field named index and reaches
    // handleValidationCompletion in that position.
    this.index = qtype;
    this.nsec3State = iterations;
  }

  @Override
  public Object apply(Object ignored, Object o2) {
    // The first argument must be null to pass the Void cast; the second must be a Throwable or
    // null.
    return ValidatingResolver.handleValidationCompletion(
        resolver, message, name, index, nsec3State, (Void) ignored, (Throwable) o2);
  }

  public final ValidatingResolver resolver;

  public final SMessage message;

  public final Name name;

  public final int index;

  public final Nsec3ValidationState nsec3State;
}
