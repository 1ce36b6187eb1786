/*
 * Routes an incoming SMessage to one of two key-processing steps of ValidatingResolver, chosen by
 * the type fixed at construction. The resolver, original response, FindKeyState and Executor are
 * passed along.
 */
package org.xbill.DNS.dnssec;

import java.util.concurrent.Executor;
import java.util.function.Function;

import org.xbill.DNS.Message;

public final class FindKeyFunction implements Function {
  private static final int TYPE_DS = 0;

  public FindKeyFunction(ValidatingResolver resolver, Message selfResponse, FindKeyState state, Executor executor, int type) {
    this.type = type;
    this.resolver = resolver;
    this.message = selfResponse;
    this.state = state;
    this.executor = executor;
  }

  @Override
  public Object apply(Object o) {
    int t = type;
    SMessage input = (SMessage) o;
    // Only type 0 selects processKeyResponse; every other value, for example 1, falls to
    // processKeyChainResponse, so an unexpected type is not rejected.
    switch (t) {
      case TYPE_DS:
        return ValidatingResolver.processKeyResponse(resolver, message, state, executor, input);
      default:
        return ValidatingResolver.processKeyChainResponse(resolver, message, state, executor, input);
    }
  }

  public final int type;

  public final ValidatingResolver resolver;

  public final Message message;

  public final FindKeyState state;

  public final Executor executor;
}
