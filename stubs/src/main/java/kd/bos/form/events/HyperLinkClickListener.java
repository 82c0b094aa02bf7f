// Stand-in for the host platform's HyperLinkClickListener: told of a click on a grid cell's link.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
