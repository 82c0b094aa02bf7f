/*
 * Sends a click on any control to setModelData with that control's key, so each subclass
 * recalculates the statistics for the clicked item.
 */
package kd.taxc.tcvat.formplugin.apphome.abstractOrganization;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 首页统计卡片：点击卡片上的统计项时按该项（控件标识）重新统计
 */
public abstract class abstractOrganization extends AbstractFormPlugin {

    @Override
    public void click(EventObject evt) {
        setModelData(((Control) evt.getSource()).getKey());
    }

    public abstract void setModelData(String statisticstype);
}
