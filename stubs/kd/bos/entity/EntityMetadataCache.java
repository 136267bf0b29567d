package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's metadata cache: reads the app table on every call.
 */
public class EntityMetadataCache {

    /**
     * Returns null for an unknown app.
     */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = ORM.create().queryOne("bos_devportal_bizapp", "cloudid",
                new QFilter[] { new QFilter("id", "=", appId) });
        return app == null ? null : new AppInfo(app.getString("cloudid"));
    }
}
