// Stand-in for the Kingdee Cosmic platform class kd.bos.print.service.BosPrintServiceHelper: reads kd.bos.standin.Print.
package kd.bos.print.service;

import kd.bos.standin.Print;

public class BosPrintServiceHelper {
    public static Boolean isNewTpl(String tplNumber) {
        Print.Template template = Print.template(tplNumber);
        return template != null && template.newTpl();
    }
}
