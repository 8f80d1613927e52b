package com.lanlano.buffer;

/**
 * Redeclaring equals only documents it; implementations inherit Object.equals unless they override
 * it.
 */
public interface Transformer {

    /**
     * @param origin the item to be transformed.
     * @see #equals(Object)
     */
    public Object transform(Object origin);

    /**
     * @param target another <tt>Transformer</tt>.
     * @see #transform(Object)
     */
    @Override
    public boolean equals(Object target);

}
