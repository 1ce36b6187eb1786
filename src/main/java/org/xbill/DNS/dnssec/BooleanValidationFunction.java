/*
 * Turns a later Boolean into a result by calling ValidatingResolver.onValidationFlag with the
 * captured resolver, raw Message, its SMessage, map, two lists and Executor. Whatever that call
 * returns is the function's result, unchanged.
 */
package org.xbill.DNS.dnssec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.xbill.DNS.Message;

public final class BooleanValidationFunction implements Function {

  public BooleanValidationFunction(
      ValidatingResolver resolver,
      Message response,
      SMessage message,
      HashMap noDsQuestions,
      ArrayList assertionKeyNames,
      ArrayList assertionNames,
      Executor executor) {
    this.resolver = resolver;
    // The Message parameter named response goes to the field message, while the SMessage parameter
    // named message goes to sMessage, so keep the two apart when adding uses.
    this.message = response;
    this.sMessage = message;
    this.map = noDsQuestions;
    this.list = assertionKeyNames;
    this.list2 = assertionNames;
    this.executor = executor;
  }

  @Override
  public Object apply(Object o) {
    return ValidatingResolver.onValidationFlag(
        resolver, message, sMessage, map, list, list2, executor, (Boolean) o);
  }

  public final ValidatingResolver resolver;

  public final Message message;

  public final SMessage sMessage;

  public final HashMap map;

  public final ArrayList list;

  public final ArrayList list2;

  public final Executor executor;

}
