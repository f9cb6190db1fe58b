package com.valvirex.msg;

/**
 * A message carried by {@link Rxbus}; callers hand in their own implementations.
 */
public interface Msg {

    /**
     * @return the message code that handlers register for and sticky messages are keyed by
     */
    int what();
}
