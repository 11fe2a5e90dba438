/*
 * Wraps a long token through TokenLong64 and renders it as CDCToken(value) in its string form.
 */
package com.datastax.oss.driver.internal.core.metadata.token;

import net.jcip.annotations.Immutable;

@Immutable
public class CDCToken extends TokenLong64 {
  public CDCToken(long value) {
    super(value);
  }

  @Override
  public String toString() {
    return "CDCToken(" + value + ")";
  }
}
