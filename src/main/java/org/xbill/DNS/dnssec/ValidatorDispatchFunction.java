/*
 * Selects among three ValidatingResolver steps by action, each reading target as a different type.
 * Target is a resolver for processing an SMessage, a FindKeyState for finishing key lookup, or a
 * Message to combine with the input Message.
 */
package org.xbill.DNS.dnssec;

import java.util.function.Function;

import org.xbill.DNS.Message;

public final class ValidatorDispatchFunction implements Function {
  private static final int IDENTITY = 0;
  private static final int FINISH = 1;

  public ValidatorDispatchFunction(Object target, int action) {
    this.action = action;
    this.target = target;
  }

  @Override
  public Object apply(Object input) {
    switch (action) {
      case IDENTITY:
        return ValidatingResolver.processSMessage((ValidatingResolver) target, (SMessage) input);
      case FINISH:
        return ValidatingResolver.finishFindKey((FindKeyState) target, (Void) input);
      // Any action other than 0 or 1 lands here, so target must then be a Message.
      default:
        return ValidatingResolver.combineResponses((Message) target, (Message) input);
    }
  }

  public final int action;

  // ValidatingResolver, FindKeyState or Message, depending on the action
  public final Object target;
}
