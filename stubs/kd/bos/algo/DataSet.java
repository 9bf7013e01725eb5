/* Stand-in of the host platform's API: the rows of a query. */
package kd.bos.algo;

import java.util.ArrayList;

public class DataSet extends ArrayList<Row> {
}
