// Stand-in for the host platform's PackageDataListener: formats a cell before it is shown.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
