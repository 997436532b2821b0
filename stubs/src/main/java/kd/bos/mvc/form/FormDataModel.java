/*
 * Stand-in for the host platform's data model of a page over one DynamicObject of the form's entity type:
 * values set are converted to the field's type (a ref field takes a primary key and loads the row), entry
 * rows and current rows are kept, and a changed value fires propertyChanged on the page's plugins.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
	private final MainEntityType type;
	private final DynamicObject dataEntity;
	private final Map<String, String> entryOfField = new HashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Consumer<DynamicProperty> changeListener;
	private boolean dataChanged;

	/** A model over the given data entity; changeListener hears each changed value (its property). */
	public FormDataModel(MainEntityType type, DynamicObject dataEntity, Consumer<DynamicProperty> changeListener) {
		this.type = type;
		this.dataEntity = dataEntity;
		this.changeListener = changeListener;
		for (DynamicProperty p : type.getProperties()) {
			if ("entry".equals(p.getType())) {
				for (DynamicProperty f : p.getEntryType().getProperties()) {
					entryOfField.put(f.getName(), p.getName());
				}
			}
		}
	}

	public MainEntityType getMainEntityType() {
		return type;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOfField.get(key);
		return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = entryOfField.get(key);
		if (entry == null) {
			return dataEntity.get(key);
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOfField.get(key);
		setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = entryOfField.get(key);
		DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry).get(row);
		DynamicProperty p = target.getDataEntityType().getProperty(key);
		if (p == null) {
			throw new IllegalArgumentException("field " + key + " not in " + type.getName());
		}
		if ("ref".equals(p.getType()) && value != null && !(value instanceof DynamicObject)) {
			value = "".equals(value) || Long.valueOf(0).equals(value) ? null : BusinessDataServiceHelper.loadSingle(value, p.getRef());
		}
		Object old = target.get(key);
		target.set(key, value);
		Object now = target.get(key);
		if (!Objects.equals(old, now)) {
			dataChanged = true;
			changeListener.accept(p);
		}
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		dataChanged = true;
		return rows.size() - 1;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
		dataChanged = true;
	}

	/** The focused row of the entry: the one set last, else 0, or -1 when the entry has no row. */
	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		int count = getEntryRowCount(entryKey);
		int row = currentRows.getOrDefault(entryKey, 0);
		return row < count ? row : count - 1;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}
}
