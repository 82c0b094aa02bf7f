// Stand-in for the host platform's CollectionInput: rows of values in the columns of a RowMeta.
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.RowMeta;

public class CollectionInput {

    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Collection<Object[]> getRows() {
        return rows;
    }
}
