package kd.fi.dhc.formplugin;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.AppStore;
import kd.fi.dhc.BillFixture;

/** Admin-screen data: the sample bill as an accessed bill, and custom categories of the dhc app holding bill menus. */
final class MenuFixture {
    static final String APP = "dhcapp";
    private static final String TEST_MENU = "test_";

    private MenuFixture() {
    }

    /** The sample bill as a visible accessed bill; its id. */
    static Object accessed() {
        return BillFixture.save("dhc_billaccessed", "number", BillFixture.BILL, "name", "日常报销单", "isvisible", "1",
                "accessedbillnew", BillFixture.BILL, "accessedbill", BillFixture.BILL).getPkValue();
    }

    /** Adds a custom category with one menu per form (form number = form id); the category's menu id. */
    static String category(String name, String... forms) {
        AppMetadata app = AppStore.load(APP, false);
        String id = TEST_MENU + name;
        app.getAppMenus().add(menu(id, id + "#customized", APP, name, null));
        for (String form : forms) {
            app.getAppMenus().add(menu(id + "_" + form, form, id, form, form));
        }
        AppStore.save(app);
        return id;
    }

    static AppMenuElement menu(String id, String number, String parentId, String name, String form) {
        AppMenuElement m = new AppMenuElement();
        m.setId(id);
        m.setNumber(number);
        m.setParentId(parentId);
        m.setName(new LocaleString(name));
        m.setFormId(form);
        m.setFormNumber(form);
        m.setFormName(form == null ? null : name);
        return m;
    }

    /** Removes the fixture's menus and accessed bills. */
    static void clear() {
        AppMetadata app = AppStore.load(APP, false);
        app.getAppMenus().removeIf(m -> m.getId().startsWith(TEST_MENU));
        AppStore.save(app);
        DeleteServiceHelper.delete("dhc_billaccessed", new QFilter[]{new QFilter("number", "=", BillFixture.BILL)});
    }
}
