/*
 * Stand-in for the outside library org.gardavan.moql, which is not available here.
 */
package org.gardavan.moql;

import java.util.Map;

/**
 * An entity map over a plain map.
 */
public class EntityMapImpl implements EntityMap {
    protected Map<String, Object> map;

    public EntityMapImpl(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Object getValue(String name) {
        return map.get(name);
    }
}
