// Stand-in for the host platform's list view: a form view over a list of records.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.TreeListModel;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ControlFilters getControlFilters();

    List<Long> getSelectedMainOrgIds();

    TreeListModel getTreeModel();
}
