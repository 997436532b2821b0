/* Stand-in for the host platform's base data entity type: knows its number and name fields. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		String number = getMeta() == null ? null : getMeta().attributes.get("number");
		return number == null ? "number" : number;
	}

	public String getNameProperty() {
		String name = getMeta() == null ? null : getMeta().attributes.get("namefield");
		return name == null ? "name" : name;
	}
}
