package kd.bos.form.plugin;

import kd.bos.form.events.LoadWaterMarkInfoEventArgs;

/**
 * A watermark plugin: sets the watermark of the given event.
 */
public interface IWaterMarkPlugin {

    void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e);
}
