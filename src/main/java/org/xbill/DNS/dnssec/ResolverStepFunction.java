/*
 * Packages one of two resolver continuations. With kind 0 it checks an RRset against a delivered
 * KeyEntry through checkRRsetKeyNsec3; otherwise it resumes validation of a name through
 * resumeNameValidation once a Void stage completes. Each constructor fixes kind and loads the
 * shared fields rrsetOrName and counterOrResponse with matching types, so apply's casts line up
 * only with the constructor that set them. The NSEC3 state is passed through untouched on both
 * paths.
 */
package org.xbill.DNS.dnssec;

import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;

public final class ResolverStepFunction implements Function {

  public ResolverStepFunction(
      ValidatingResolver resolver,
      SMessage message,
      Name name,
      Nsec3ValidationState nsec3State,
      Message response,
      Executor executor) {
    // Kind 1 marks the name continuation, and apply treats every nonzero kind the same way.
    this.kind = 1;
    this.resolver = resolver;
    this.message = message;
    this.rrsetOrName = name;
    this.nsec3State = nsec3State;
    this.counterOrResponse = response;
    this.executor = executor;
  }

  public ResolverStepFunction(
      ValidatingResolver resolver,
      SRRset keyRRset,
      SMessage selfResponse,
      AtomicInteger counter,
      Nsec3ValidationState nsec3state,
      Executor executor) {
    // Kind 0 selects the RRset key check, so counterOrResponse must hold the AtomicInteger set
    // just below.
    this.kind = 0;
    this.resolver = resolver;
    this.rrsetOrName = keyRRset;
    this.message = selfResponse;
    this.counterOrResponse = counter;
    this.nsec3State = nsec3state;
    this.executor = executor;
  }

  @Override
  public Object apply(Object input) {
    switch (kind) {
      case 0:
        return ValidatingResolver.checkRRsetKeyNsec3(
            resolver,
            (SRRset) rrsetOrName,
            message,
            (AtomicInteger) counterOrResponse,
            nsec3State,
            executor,
            (KeyEntry) input);
      default:
        // The input cast to Void succeeds only for null, so this branch fits a stage that
        // completes without a value.
        return ValidatingResolver.resumeNameValidation(
            resolver,
            message,
            (Name) rrsetOrName,
            nsec3State,
            (Message) counterOrResponse,
            executor,
            (Void) input);
    }
  }

  // 0: key entry step for an RRset, otherwise: continuation for a name
  public final int kind;

  public final ValidatingResolver resolver;

  public final SMessage message;

  // SRRset for kind 0, Name otherwise
  public final Serializable rrsetOrName;

  public final Nsec3ValidationState nsec3State;

  // AtomicInteger for kind 0, Message otherwise
  public final Object counterOrResponse;

  public final Executor executor;
}
