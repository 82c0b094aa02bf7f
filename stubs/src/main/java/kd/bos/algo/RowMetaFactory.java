// Stand-in for the host platform's RowMetaFactory.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            throw new IllegalArgumentException("RowMeta: " + fieldNames.length + " names, " + dataTypes.length + " types");
        }
        return new RowMeta(fieldNames, dataTypes);
    }
}
