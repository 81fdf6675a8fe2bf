/*
 * Maps a fixed set of receivable and payable form ids to the full class names of their form
 * plugins; the table is filled once in a static block and only read afterwards.
 */
package kd.fi.dhc.util;

import java.util.HashMap;
import java.util.Map;

public class PluginRegisterUtil {

	private static final Map<String, String> pluginMap = new HashMap<>();

	static {
		pluginMap.put("ar_finarbill", "kd.bos.ext.dhc.ar.DhcArFinFormPlgin");
		pluginMap.put("ar_busbill", "kd.bos.ext.dhc.ar.DhcArBusBillFormPlugin");
		pluginMap.put("ar_invoice", "kd.bos.ext.dhc.ar.DhcArInvoiceBillFormPlugin");
		pluginMap.put("ap_finapbill", "kd.bos.ext.dhc.ap.DhcApFinBillFormPlugin");
		pluginMap.put("ap_busbill", "kd.bos.ext.dhc.ap.DhcApBusBillFormPlugin");
		pluginMap.put("ap_invoice", "kd.bos.ext.dhc.ap.DhcApInvoiceBillFormPlugin");
		pluginMap.put("ap_payapply","kd.bos.ext.dhc.ap.DhcApPayApplyBillFormPlugin");
	}

	/**
	 * 根据单据标识获取对象的插件
	 * 
	 * @param formId 单据标识
	 * @return 插件全路径
	 */
	public static String getRegistePluginByFormId(String formId) {
		// An unknown or null form id gives null.
		return pluginMap.get(formId);
	}

}
