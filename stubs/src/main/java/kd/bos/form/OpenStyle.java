// Stand-in for the host platform's OpenStyle.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
