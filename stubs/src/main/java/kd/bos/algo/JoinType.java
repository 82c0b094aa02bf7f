// Stand-in for the host platform's JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
