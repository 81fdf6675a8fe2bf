// Stand-in internal: the schedule service; runs a task registered in schedule/*.json ({id, name, taskClass}), found by id or class.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {
    public static void run(String idOrClass) {
        run(idOrClass, new HashMap<>());
    }

    public static void run(String idOrClass, Map<String, Object> params) {
        String taskClass = Classpath.jsonFiles("schedule").stream()
                .filter(t -> idOrClass.equals(t.getString("id")) || idOrClass.equals(t.getString("taskClass")))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no task registered in schedule/*.json: " + idOrClass))
                .getString("taskClass");
        Classpath.newInstance(taskClass, AbstractTask.class).execute(RequestContext.get(), params);
    }
}
