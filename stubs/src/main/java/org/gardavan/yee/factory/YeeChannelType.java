/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.factory;

/**
 * Kinds of channel; every kind is served by the same socket channel here.
 */
public enum YeeChannelType {
    Netty
}
