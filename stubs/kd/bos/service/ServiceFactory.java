package kd.bos.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.api.BizAppService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's service factory. The app service reads the form and app
 * tables.
 */
public class ServiceFactory {

    private static final BizAppService BIZ_APP_SERVICE = new BizAppService() {

        @Override
        public String getAppIdByFormNum(String formNum) {
            DynamicObject form = ORM.create().queryOne("bos_formmeta", "bizappid",
                    new QFilter[] { new QFilter("number", "=", formNum) });
            return form == null ? null : form.getString("bizappid");
        }

        @Override
        public String getAppIdByAppNumber(String appNumber) {
            DynamicObject app = ORM.create().queryOne("bos_devportal_bizapp", "id",
                    new QFilter[] { new QFilter("number", "=", appNumber) });
            return app == null ? null : app.getString("id");
        }
    };

    private static final Map<Class<?>, Object> SERVICES = Map.of(BizAppService.class, BIZ_APP_SERVICE);

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
