/*
 * Mutable holder passed to a data-processing callback. It carries one row of a query result and
 * the list of values to show for it; both fields stay null until set.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.List;

import kd.bos.algo.Row;

/**
 * 数据处理回调参数：查询结果的一行及其展示数据
 */
public class AfterQueryDataSetFieldDataArgs {

    private Row oneRowOfDataSet;
    private List<Object> dataShowList;

    public Row getOneRowOfDataSet() {
        return oneRowOfDataSet;
    }

    public void setOneRowOfDataSet(Row oneRowOfDataSet) {
        this.oneRowOfDataSet = oneRowOfDataSet;
    }

    public List<Object> getDataShowList() {
        return dataShowList;
    }

    public void setDataShowList(List<Object> dataShowList) {
        this.dataShowList = dataShowList;
    }
}
