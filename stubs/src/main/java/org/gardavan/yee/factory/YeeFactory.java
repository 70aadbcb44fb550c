/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.factory;

import java.util.Properties;

import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeServerChannel;

/**
 * Creates channels; nothing is bound or connected until a gate opens them.
 */
public abstract class YeeFactory {
    public static YeeServerChannel createYeeServerChannel(YeeChannelType type, String id, Properties props) {
        return new YeeServerChannel(id, props);
    }

    public static YeeClientChannel createYeeClientChannel(YeeChannelType type, String id, Properties props) {
        return new YeeClientChannel(id, props);
    }
}
