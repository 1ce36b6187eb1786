/*
 * Adds each Record it receives to the RRset captured at construction via addRR; a non-Record input
 * fails the cast.
 */
package org.xbill.DNS.dnssec;

import java.util.function.Consumer;

import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;

public final class RRsetRecordAdder implements Consumer {

  public RRsetRecordAdder(RRset rrset) {
    this.rrset = rrset;
  }

  @Override
  public void accept(Object record) {
    rrset.addRR((Record) record);
  }

  public final RRset rrset;
}
