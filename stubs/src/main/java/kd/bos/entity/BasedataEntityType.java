/* Stand-in for the host platform's base data entity type: knows its number field. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public String getNumberProperty() {
		String number = getMeta() == null ? null : getMeta().attributes.get("number");
		return number == null ? "number" : number;
	}
}
