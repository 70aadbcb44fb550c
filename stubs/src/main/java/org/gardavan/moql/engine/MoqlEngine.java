/*
 * Stand-in for the outside library org.gardavan.moql, which is not available here.
 */
package org.gardavan.moql.engine;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;

/**
 * Builds filters from JEXL boolean expressions over an entity map's names, such as
 * {@code type == 'order' && amount > 100}; a name missing from the map reads as null.
 */
public abstract class MoqlEngine {
    protected static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    public static Filter createFilter(String filter) throws MoqlException {
        final JexlExpression expression;
        try {
            expression = JEXL.createExpression(filter);
        } catch (JexlException e) {
            throw new MoqlException(String.format("Invalid filter '%s'!", filter), e);
        }
        return new Filter() {
            @Override
            public boolean isMatch(EntityMap entityMap) {
                try {
                    return Boolean.TRUE.equals(expression.evaluate(new EntityMapContext(entityMap)));
                } catch (JexlException e) {
                    return false;
                }
            }
        };
    }

    protected static class EntityMapContext implements JexlContext {
        protected EntityMap entityMap;

        protected EntityMapContext(EntityMap entityMap) {
            this.entityMap = entityMap;
        }

        @Override
        public Object get(String name) {
            return entityMap.getValue(name);
        }

        @Override
        public void set(String name, Object value) {
            throw new UnsupportedOperationException("A filter doesn't assign!");
        }

        @Override
        public boolean has(String name) {
            return true;
        }
    }
}
