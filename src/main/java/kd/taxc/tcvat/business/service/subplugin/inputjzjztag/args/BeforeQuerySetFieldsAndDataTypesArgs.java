/*
 * Collects query field names and their data types in two lists that callers fill through the
 * getters. Position i of each list describes the same field.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;

/**
 * 设置查询字段和字段类型的参数：字段名与类型按位置一一对应
 */
public class BeforeQuerySetFieldsAndDataTypesArgs {

    /**
     * Both lists are final and created eagerly, so the getters never return null and callers add
     * to them directly.
     */
    private final List<String> fieldNameList = new ArrayList<>();
    private final List<DataType> dataTypeList = new ArrayList<>();

    public List<String> getFieldNameList() {
        return fieldNameList;
    }

    public List<DataType> getDataTypeList() {
        return dataTypeList;
    }
}
