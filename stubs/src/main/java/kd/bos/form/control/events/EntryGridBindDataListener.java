// Stand-in for the host platform's EntryGridBindDataListener: a plug-in told when a grid binds its
// rows (no call of it is made here).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
