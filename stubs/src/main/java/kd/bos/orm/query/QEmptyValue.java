// Stand-in for the host platform's QEmptyValue: the value of an "is empty" filter; a filter shows it as 'EMPTY'.
package kd.bos.orm.query;

public class QEmptyValue {

    @Override
    public String toString() {
        return "EMPTY";
    }
}
