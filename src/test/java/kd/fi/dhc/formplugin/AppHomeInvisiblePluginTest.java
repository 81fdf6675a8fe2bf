/*
 * Checks that opening the dhc home form reacts to the ap_stdconfig flag isHiddenArInvoice. While
 * the flag is false, the AR invoice bill keeps its test menu, its accessed-bill row and its
 * classification entry. Once the flag is true, one opening removes all three, and a menu for the
 * bill added afterwards survives the next opening. Each opening goes through Host.open, and the
 * results are read back from the stored app menus and the accessed and classification tables.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.AppStore;
import kd.bos.standin.Host;
import kd.fi.dhc.BillFixture;

class AppHomeInvisiblePluginTest {
    private static final String AR = MenuFixture.AR_INVOICE;
    /**
     * Selects the config row by key, both for the assertions' setup and for clean-up.
     */
    private static final QFilter[] FLAG = {new QFilter("key", "=", "isHiddenArInvoice")};
    private static final QFilter[] CLASSIFIED = {new QFilter("entryentity.billnew.number", "=", AR)};
    private static final QFilter[] ACCESSED = {new QFilter("number", "=", AR)};

    /**
     * Runs after each test, even a failed one, removing the menus, the flag row and the
     * entity-object row, so no flag value reaches later tests.
     */
    @AfterEach
    void clear() {
        MenuFixture.clear();
        DeleteServiceHelper.delete("ap_stdconfig", FLAG);
        DeleteServiceHelper.delete("bos_entityobject", new QFilter[]{new QFilter("id", "=", AR)});
    }

    @Test
    void hidingTheArInvoiceRemovesItsMenusAccessAndClassificationOnceAndOnlyWhenTheFlagIsTrue() {
        // AR is set up in four places: as an entity object, under a test category menu beside the
        // sample bill, as an accessed bill, and in a classification holding both bills.
        BillFixture.save("bos_entityobject", "id", AR, "number", AR, "name", "开票单");
        MenuFixture.category("测试开票类", AR, BillFixture.BILL);
        MenuFixture.accessed(AR, "开票单");
        DynamicObject category = BusinessDataServiceHelper.newDynamicObject("dhc_billclassification");
        BillFixture.set(category, "name", "测试开票类", "enable", "1", "status", "C");
        List.of(AR, BillFixture.BILL).forEach(b -> category.getDynamicObjectCollection("entryentity").addNew().set("billnew", b));
        SaveServiceHelper.save(new DynamicObject[]{category});

        DynamicObject flag = BillFixture.save("ap_stdconfig", "key", "isHiddenArInvoice", "value", "false");
        Host.open("dhc_home", new HashMap<>());
        assertEquals(List.of(AR, BillFixture.BILL), menuForms());
        assertTrue(QueryServiceHelper.exists("dhc_billaccessed", ACCESSED));
        assertTrue(QueryServiceHelper.exists("dhc_billclassification", CLASSIFIED));

        // The same saved flag object is switched to true and saved again, so only one config row
        // ever exists.
        BillFixture.set(flag, "value", "true");
        SaveServiceHelper.save(new DynamicObject[]{flag});
        Host.open("dhc_home", new HashMap<>());
        assertEquals(List.of(BillFixture.BILL), menuForms());
        assertFalse(QueryServiceHelper.exists("dhc_billaccessed", ACCESSED));
        assertFalse(QueryServiceHelper.exists("dhc_billclassification", CLASSIFIED));

        // done once: a menu added again afterwards stays
        MenuFixture.category("测试开票类二", AR);
        Host.open("dhc_home", new HashMap<>());
        // The re-added menu comes after the sample bill's because menuForms keeps the order the
        // app stores its menus in.
        assertEquals(List.of(BillFixture.BILL, AR), menuForms());
    }

    /**
     * Form numbers of the test menus, in the loaded app's order; menus without a form, such as
     * categories, are left out.
     */
    private static List<String> menuForms() {
        return AppStore.load(MenuFixture.APP, false).getAppMenus().stream().filter(m -> m.getFormNumber() != null
                && m.getId().startsWith(MenuFixture.TEST_MENU)).map(AppMenuElement::getFormNumber).collect(Collectors.toList());
    }
}
