// Stand-in for the Kingdee Cosmic platform class kd.bos.print.service.BosPrintServiceHelper: reads kd.bos.standin.Print.
package kd.bos.print.service;

import kd.bos.standin.Print;

public class BosPrintServiceHelper {
    public static Boolean isNewTpl(String tplNumber) {
        Print.Template template = Print.template(tplNumber);
        return template != null && template.newTpl();
    }

    public static java.util.Map<String, String> getTemplates(String formId) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        Print.templates(formId).forEach(t -> m.put(t.id(), t.name()));
        return m;
    }

    public static String getTplNumber(String tplId) {
        Print.Template t = Print.template(tplId);
        return t == null ? null : t.number();
    }

    public static String getPreviewUrl(String tplId, String formId, java.util.List<Object> billIds) {
        return Print.preview(tplId, formId, billIds);
    }
}
