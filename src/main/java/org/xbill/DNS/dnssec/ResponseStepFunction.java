/*
 * Moves a completed stage on to the next step of response handling. Type 0 processes an arriving
 * SMessage with a stored Executor; any other type completes the response with a stored SMessage
 * once a Void stage finishes.
 */
package org.xbill.DNS.dnssec;

import java.util.concurrent.Executor;
import java.util.function.Function;

import org.xbill.DNS.Message;

public final class ResponseStepFunction implements Function {
  private static final int TYPE_NSEC_CHECK = 0;

  /**
   * The runtime type of context must match type, an Executor for 0 and an SMessage otherwise, or
   * apply fails its cast.
   */
  public ResponseStepFunction(ValidatingResolver resolver, Message response, Object context, int type) {
    this.type = type;
    this.resolver = resolver;
    this.message = response;
    this.context = context;
  }

  @Override
  public Object apply(Object input) {
    switch (type) {
      case TYPE_NSEC_CHECK:
        return ValidatingResolver.processResponse(resolver, message, (Executor) context, (SMessage) input);
      default:
        return ValidatingResolver.completeResponse(resolver, message, (SMessage) context, (Void) input);
    }
  }

  public final ValidatingResolver resolver;

  public final Message message;

  // Executor for TYPE_NSEC_CHECK, SMessage otherwise
  public final Object context;

  public final int type;
}
