/*
 * Extends Partitioner with a partitioner's name, converting tokens to and from strings, its
 * minimum token, and building a token range between two tokens.
 */
package com.datastax.oss.driver.internal.core.metadata.token;

import com.datastax.oss.driver.api.core.metadata.token.Partitioner;
import com.datastax.oss.driver.api.core.metadata.token.Token;
import com.datastax.oss.driver.api.core.metadata.token.TokenRange;

public interface TokenFactory extends Partitioner {
  String getPartitionerName();

  Token parse(String tokenString);

  String format(Token token);

  Token minToken();

  TokenRange range(Token start, Token end);
}
