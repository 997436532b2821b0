/* Stand-in for the host platform's selected rows of a list, returned by a lookup list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
