// Stand-in for the host platform's IFormView.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);
}
