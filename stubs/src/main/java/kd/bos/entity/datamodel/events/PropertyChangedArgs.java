/* Stand-in for the host platform's field-changed event: the changed property and row. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
	private final IDataEntityProperty property;
	private final int rowIndex;

	public PropertyChangedArgs(IDataEntityProperty property, int rowIndex) {
		this.property = property;
		this.rowIndex = rowIndex;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
