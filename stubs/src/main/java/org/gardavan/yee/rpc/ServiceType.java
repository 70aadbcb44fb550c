/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.rpc;

/**
 * How a service is offered.
 */
public enum ServiceType {
    CLUSTER
}
