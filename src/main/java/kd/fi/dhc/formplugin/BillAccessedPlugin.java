/*
 * Bill plugin that registers a click listener for btn_save. When the accessedbillnew field
 * changes, it copies the selected entity's number and name into the model's number and name
 * fields.
 */
package kd.fi.dhc.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 被引单据
 * 
 */
public class BillAccessedPlugin extends AbstractBillPlugIn {

	private static final String BTN_SAVE = "btn_save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(BTN_SAVE);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 变更被引单据后唯一标识和名称带出
		String propName = e.getProperty().getName();
		if ("accessedbillnew".equalsIgnoreCase(propName)) {
			// Only the first change row is read; clearing the field returns early and keeps the
			// earlier number and name.
			DynamicObject billEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (billEntity == null) {
				return;
			}

			String entityNumber = billEntity.getString("number");
			String entityName = billEntity.getString("name");
			this.getModel().setValue("number", entityNumber);
			this.getModel().setValue("name", entityName);
		}

	}

}
