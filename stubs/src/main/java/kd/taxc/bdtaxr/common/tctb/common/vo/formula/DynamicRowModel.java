// Tax-base module replacement: one dynamic row group of a declaration: its number, its rows (cell
// key to value) and the template it belongs to.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicRowModel {

    private String dynRowNo;
    private List<Map<String, Object>> rowList = new ArrayList<>();
    private Long templateId;

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, Object>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, Object>> rowList) {
        this.rowList = rowList;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
