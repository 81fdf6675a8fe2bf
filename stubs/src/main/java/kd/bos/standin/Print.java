// Stand-in internal: the print service's state, print templates per form, and its "renderer": a preview is a plain text
// file under java.io.tmpdir naming the template and the bills.
package kd.bos.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.exception.KDBizException;

public final class Print {
    public record Template(String id, String number, String name, String formId, boolean newTpl) {
    }

    private static final List<Template> TEMPLATES = new CopyOnWriteArrayList<>();

    public static void register(Template template) {
        TEMPLATES.removeIf(t -> t.id().equals(template.id()));
        TEMPLATES.add(template);
    }

    /** The templates of a form, in the order they were registered. */
    public static List<Template> templates(String formId) {
        return TEMPLATES.stream().filter(t -> t.formId().equals(formId)).toList();
    }

    /** The template with this id or number, or null. */
    public static Template template(String idOrNumber) {
        return TEMPLATES.stream().filter(t -> t.id().equals(idOrNumber) || t.number().equals(idOrNumber))
                .findFirst().orElse(null);
    }

    /** Renders the bills of a form with a template; answers the file: URL of the preview. */
    public static String preview(String templateId, String formId, List<Object> billIds) {
        Template template = template(templateId);
        if (template == null) {
            throw new KDBizException("打印模板不存在：" + templateId);
        }
        String text = "template: " + template.id() + " " + template.number() + " " + template.name() + "\n"
                + "form: " + formId + "\n" + "bills: " + billIds + "\n";
        try {
            Path file = Files.createTempFile("print-" + template.number() + "-", ".txt");
            Files.writeString(file, text, StandardCharsets.UTF_8);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
