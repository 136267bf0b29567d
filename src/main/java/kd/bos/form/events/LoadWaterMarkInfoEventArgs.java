/*
 * Event object passed to a watermark plugin, which stores its result with setWaterMark so that
 * getWaterMark can return it.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.watermark.WaterMark;

/**
 * Carries the watermark that a watermark plugin sets.
 */
public class LoadWaterMarkInfoEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization skips this field and it reads back as null after the event
     * is deserialized.
     */
    private transient WaterMark waterMark;

    public LoadWaterMarkInfoEventArgs(Object source) {
        super(source);
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }
}
