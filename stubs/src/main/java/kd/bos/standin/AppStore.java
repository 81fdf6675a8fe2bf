// Stand-in internal: the dev portal's apps in bos_devportal_bizapp (table t_meta_bizapp), each with its menus as JSON
// in column fmenus; the apps of app/*.json on the classpath are added on first use.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AppStore {
    private static final String ENTITY = "bos_devportal_bizapp";
    private static final String EXTENSION = "2";
    private static final AtomicBoolean SEEDED = new AtomicBoolean();

    /** The app with this id or number, or null; extended: its extension app instead, when it has one. */
    public static AppMetadata load(String idOrNumber, boolean extended) {
        seed();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY,
                new QFilter[]{new QFilter("id", "=", idOrNumber).or("number", "=", idOrNumber)});
        DynamicObject ext = row == null || !extended ? null : BusinessDataServiceHelper.loadSingle(ENTITY,
                new QFilter[]{new QFilter("parentid", "=", row.getPkValue()), new QFilter("devtype", "=", EXTENSION)});
        return row == null ? null : toApp(ext != null ? ext : row);
    }

    /** Inserts or updates the app with its menus (a new app gets an id). */
    public static void save(AppMetadata app) {
        seed();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", app.getId());
        row.set("number", app.getNumber());
        row.set("name", app.getName());
        row.set("devtype", app.getDevType());
        row.set("inheritpath", app.getInheritPath());
        row.set("parentid", app.getParentId());
        row.set("menus", JSON.toJSONString(app.getAppMenus()));
        SaveServiceHelper.save(new DynamicObject[]{row});
        app.setId(row.getString("id"));
    }

    /** Adds the apps of app/*.json that are not stored yet; runs once (may be called when the database starts). */
    public static void seed() {
        if (!SEEDED.compareAndSet(false, true)) {
            return;
        }
        for (JSONObject json : Classpath.jsonFiles("app")) {
            AppMetadata app = json.toJavaObject(AppMetadata.class);
            if (!QueryServiceHelper.exists(ENTITY, app.getId())) {
                save(app);
            }
        }
    }

    private static AppMetadata toApp(DynamicObject row) {
        AppMetadata app = new AppMetadata();
        app.setId(row.getString("id"));
        app.setNumber(row.getString("number"));
        app.setName(row.getLocaleString("name"));
        app.setDevType(row.getString("devtype"));
        app.setInheritPath(row.getString("inheritpath"));
        app.setParentId(row.getString("parentid"));
        String menus = row.getString("menus");
        app.setAppMenus(StringUtils.isBlank(menus) ? new ArrayList<>() : JSON.parseArray(menus, AppMenuElement.class));
        return app;
    }
}
