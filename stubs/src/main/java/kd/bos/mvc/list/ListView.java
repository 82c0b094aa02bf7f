// Stand-in for the host platform's ListView: the view of a list (host.FormView is the one view).
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public abstract class ListView implements IListView {
}
