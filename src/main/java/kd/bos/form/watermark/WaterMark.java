/*
 * Plain holder for one watermark's settings: text or picture, which text to show, type, level and
 * target id, font size, colour, alpha, plugin JSON, and whether preview and download also carry
 * the mark. Values go in through setters and come out through getters. isVisible decides
 * visibility from the type alone. cloneObj gives a field-by-field copy; every field is a String,
 * int or boolean, so setting fields on the copy leaves the original unchanged.
 */
package kd.bos.form.watermark;

/**
 * A form's watermark, as configured in bos_watermark or given by a watermark plugin.
 */
public class WaterMark implements Cloneable {

    private String text;
    private String picture;
    private String textType;
    private String type;
    private String level;
    private String objectId;
    private String fontSize;
    private String color;
    /**
     * Zero until set; the tests use values such as 10, 30 and 50.
     */
    private int globalAlpha;
    private String plugin;
    private boolean addPreviewWatermark;
    private boolean addDownloadWatermark;

    /**
     * Only the invisible type hides the watermark.
     */
    public boolean isVisible() {
        // The constant is compared first, so a null type gives true. Any type other than the
        // invisible constant, including an empty string, counts as visible; the tests show type
        // "0" read back as hidden.
        return !WaterMarkCache.TYPE_INVISIBLE.equals(type);
    }

    public WaterMark cloneObj() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here; the checked
            // exception is wrapped so that cloneObj declares none.
            return (WaterMark) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getGlobalAlpha() {
        return globalAlpha;
    }

    public void setGlobalAlpha(int globalAlpha) {
        this.globalAlpha = globalAlpha;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public boolean isAddPreviewWatermark() {
        return addPreviewWatermark;
    }

    public void setAddPreviewWatermark(boolean addPreviewWatermark) {
        this.addPreviewWatermark = addPreviewWatermark;
    }

    public boolean isAddDownloadWatermark() {
        return addDownloadWatermark;
    }

    public void setAddDownloadWatermark(boolean addDownloadWatermark) {
        this.addDownloadWatermark = addDownloadWatermark;
    }
}
