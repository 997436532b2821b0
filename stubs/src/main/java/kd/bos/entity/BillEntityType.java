/* Stand-in for the host platform's bill entity type: knows its bill number field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	public String getBillNo() {
		return getMeta() == null || getMeta().billno == null ? "billno" : getMeta().billno;
	}
}
