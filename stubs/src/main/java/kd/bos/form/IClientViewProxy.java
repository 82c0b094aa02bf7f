// Stand-in for the host platform's IClientViewProxy: calls on the client's controls (the view records them).
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
