/* Stand-in of the host platform's API. */
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
