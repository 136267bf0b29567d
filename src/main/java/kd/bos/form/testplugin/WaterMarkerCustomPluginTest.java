/*
 * A watermark plugin that builds a watermark from the current user's record. The text has three
 * lines: the user's name, the last four characters of the phone, and a fixed test line. The
 * display type and the colour are drawn at random on every call. When there is no current user id
 * above zero, the caller receives a WaterMark with none of these fields set.
 */
package kd.bos.form.testplugin;

import java.security.SecureRandom;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.form.watermark.WaterMarkCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WaterMarkerCustomPluginTest extends AbstractFormPlugin implements IWaterMarkPlugin {

    /**
     * Candidate text colours; one is chosen uniformly on each call.
     */
    private String[] colorArray = { "#333", "#D0010A", "#F09913", "#FDF31C", "#149117", "#1998F1" };
    /**
     * Covers every display type constant except TYPE_PLUGIN, so this plugin never asks to be run
     * again as a plugin. Because the pick is random, the same user can see a different layout on
     * each load.
     */
    private String[] typeArray = { WaterMarkCache.TYPE_INVISIBLE, WaterMarkCache.TYPE_TEXT, WaterMarkCache.TYPE_PICTURE,
            WaterMarkCache.TYPE_UPPIC_DOWNTEXT, WaterMarkCache.TYPE_LEFTPIC_RIGHTTEXT };

    @Override
    public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
        WaterMark waterMark = new WaterMark();
        // A user id of zero or less skips the user lookup and all the setters below.
        long userId = RequestContext.get().getCurrUserId();
        if (userId > 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            String name = dynamicObject.getString("name");
            String phone = dynamicObject.getString("phone");
            if (StringUtils.isNotBlank(phone) && phone.length() > 4) {
                // Keeps only the last four characters of the phone; a shorter phone is kept whole.
                phone = phone.substring(phone.length() - 4);
            }
            waterMark.setText(name + "\n" + phone + "\n" + "watermark test txt");
            waterMark.setFontSize("12px");
            waterMark.setTextType(WaterMarkCache.TEXTTYPE_CUSTOM);
            waterMark.setType(typeArray[(new SecureRandom()).nextInt(typeArray.length)]);
            waterMark.setGlobalAlpha(50);
            waterMark.setPicture("/images/pc/other/orange.png");
            waterMark.setColor(colorArray[(new SecureRandom()).nextInt(colorArray.length)]);
            waterMark.setAddDownloadWatermark(true);
        }
        // The watermark is set on the event even when it is empty, so the caller always receives
        // an object.
        e.setWaterMark(waterMark);
    }

}
