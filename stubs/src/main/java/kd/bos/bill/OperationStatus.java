/* Stand-in for the host platform's page status of a bill: new, edit or view. */
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
