package kd.fi.dhc.formplugin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
    static final String AR_INVOICE = "ar_invoice";
    static final String TEST_MENU = "test_";
    private static final String TEST = "测试";

    private MenuFixture() {
    }

    /** The sample bill as a visible accessed bill; its id. */
    static Object accessed() {
        return accessed(BillFixture.BILL, "日常报销单");
    }

    static Object accessed(String bill, String name) {
        return BillFixture.save("dhc_billaccessed", "number", bill, "name", name, "isvisible", "1",
                "accessedbillnew", bill, "accessedbill", bill).getPkValue();
    }

    /** Adds a custom category with one menu per form (form number = form id); the category's menu id. */
    static String category(String name, String... forms) {
        AppMetadata app = AppStore.load(APP, false);
        String id = TEST_MENU + name;
        // The category itself has no form. Its parent is the app, and its number carries the
        // #customized suffix.
        app.getAppMenus().add(menu(id, id + "#customized", APP, name, null));
        for (String form : forms) {
            // A child id is the category id, "_" and the form, which is how the tests build tree
            // node ids.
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

    /** Removes the test menus (named 测试…, with their children), the classifications so named and the accessed bills. */
    static void clear() {
        AppMetadata app = AppStore.load(APP, false);
        // Menus are matched by name, not by the test_ prefix, so category names must start with 测试
        // to be cleared.
        Set<String> ids = app.getAppMenus().stream().filter(m -> m.getName().toString().startsWith(TEST))
                .map(AppMenuElement::getId).collect(Collectors.toSet());
        // Children are found through their parent id, so this reaches only one level below a
        // matched menu.
        app.getAppMenus().removeIf(m -> ids.contains(m.getId()) || ids.contains(m.getParentId()));
        AppStore.save(app);
        DeleteServiceHelper.delete("dhc_billclassification", new QFilter[]{new QFilter("name", "like", TEST + "%")});
        // Both accessed bills the fixtures may create are removed: the sample bill and ar_invoice.
        DeleteServiceHelper.delete("dhc_billaccessed", new QFilter[]{new QFilter("number", "in", List.of(BillFixture.BILL, AR_INVOICE))});
    }
}
