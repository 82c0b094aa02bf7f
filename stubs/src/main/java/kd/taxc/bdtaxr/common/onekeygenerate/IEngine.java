// Tax-base module replacement: a one-key generation engine: the old data of a step deleted, then
// the step run again on the model.
package kd.taxc.bdtaxr.common.onekeygenerate;

public interface IEngine<M> {

    void deleteData(M model);

    void runEngine(M model);
}
