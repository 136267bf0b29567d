package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's form metadata cache: reads the form and app tables on every
 * call.
 */
public class FormMetadataCache {

    /**
     * Throws for an unknown form. The app number is null when the form's app is unknown.
     */
    public static FormConfig getFormConfig(String formNumber) {
        DynamicObject form = ORM.create().queryOne("bos_formmeta", "bizappid",
                new QFilter[] { new QFilter("number", "=", formNumber) });
        if (form == null) {
            throw new IllegalArgumentException("no metadata for form " + formNumber);
        }
        DynamicObject app = ORM.create().queryOne("bos_devportal_bizapp", "number",
                new QFilter[] { new QFilter("id", "=", form.getString("bizappid")) });
        return new FormConfig(app == null ? null : app.getString("number"));
    }
}
