/*
 * Hands a Boolean outcome, delivered later, to ValidatingResolver.acceptValidationFlag. It passes
 * along the resolver, map, two lists, message and NSEC3 state fixed at construction, and keeps no
 * state of its own beyond these references.
 */
package org.xbill.DNS.dnssec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

public final class BooleanValidationConsumer implements Consumer {

  public BooleanValidationConsumer(
      ValidatingResolver resolver,
      HashMap noDsQuestions,
      ArrayList assertionKeyNames,
      ArrayList assertionNames,
      SMessage message,
      Nsec3ValidationState nsec3State) {
    this.resolver = resolver;
    this.map = noDsQuestions;
    this.list = assertionKeyNames;
    this.list2 = assertionNames;
    this.message = message;
    this.nsec3State = nsec3State;
  }

  @Override
  public void accept(Object secure) {
    // The input must be a Boolean or null, or the cast throws ClassCastException.
    ValidatingResolver.acceptValidationFlag(resolver, map, list, list2, message, nsec3State, (Boolean) secure);
  }

  public final ValidatingResolver resolver;

  public final HashMap map;

  public final ArrayList list;

  public final ArrayList list2;

  public final SMessage message;

  public final Nsec3ValidationState nsec3State;
}
