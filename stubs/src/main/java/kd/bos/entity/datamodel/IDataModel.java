// Stand-in for the host platform's IDataModel: the data of a form, one object with its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void deleteEntryData(String entryName);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    IDataEntityProperty getProperty(String name);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    void updateCache();

    void beginInit();

    void endInit();

    MainEntityType getDataEntityType();
}
